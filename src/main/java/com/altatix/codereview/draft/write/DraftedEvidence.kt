package com.altatix.codereview.draft.write

/** Inline-comment evidence block. */
data class DraftedEvidence(
  val trigger: String = "",
  val expected: String = "",
  val actual: String = "",
  val trace: List<DraftedTraceStep> = emptyList(),
  val prove: String = "",
)
