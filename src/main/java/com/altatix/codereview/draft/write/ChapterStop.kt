package com.altatix.codereview.draft.write

/**
 * One stop in a chapter's path: a hunk within a file.
 */
data class ChapterStop(
  val file: String = "",
  val hunk: Int = 0,
)
