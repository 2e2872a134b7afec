package com.altatix.codereview.draft.write

import com.fasterxml.jackson.annotation.JsonIgnore

/**
 * The drafter's whole-review output. A missing verdict defaults to `comment`;
 * [salvaged] is never serialized.
 */
data class DraftedReview(
  val summary: String = "",
  val verdict: String = "comment",
  val comments: List<DraftedComment> = emptyList(),
  val walk: List<DraftedStep> = emptyList(),
  @JsonIgnore val salvaged: Boolean = false,
  val chapters: List<DraftedChapter> = emptyList(),
  val requirements: List<DraftedVerdict> = emptyList(),
)
