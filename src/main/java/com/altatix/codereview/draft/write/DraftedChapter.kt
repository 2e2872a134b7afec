package com.altatix.codereview.draft.write

/**
 * A drafted narrative chapter: a title, its purpose, the before/after
 * description and the [stops] it walks through.
 */
data class DraftedChapter(
  val title: String = "",
  val purpose: String = "",
  val before: String = "",
  val after: String = "",
  val stops: List<ChapterStop> = emptyList(),
)
