/*
 * Pairs an optional Draft with its comments; DraftSnapshot() yields null and an empty list.
 */
package com.altatix.codereview.store

data class DraftSnapshot(
    val draft: Draft? = null,
    val comments: List<DraftComment> = emptyList(),
)
