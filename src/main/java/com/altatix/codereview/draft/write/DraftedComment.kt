package com.altatix.codereview.draft.write

import com.fasterxml.jackson.annotation.JsonAlias

/**
 * An inline comment. [startLine] is null for a single-line comment.
 */
data class DraftedComment(
  val file: String = "",
  val side: String = "head",
  val line: String = "",
  /** Also bound from the `start_line` key. */
  @JsonAlias("start_line") val startLine: String? = null,
  val body: String = "",
  val severity: String = "concern",
  val source: String = "diff",
  val persona: String? = null,
  val evidence: DraftedEvidence? = null,
)
