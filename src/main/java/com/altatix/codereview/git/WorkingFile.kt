package com.altatix.codereview.git

/**
 * One working-tree file with a change: its [path], its git status,
 * and whether it's staged.
 */
data class WorkingFile(val path: String, val status: String, val staged: Boolean)
