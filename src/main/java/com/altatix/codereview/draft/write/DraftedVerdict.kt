package com.altatix.codereview.draft.write

/**
 * String fields default to empty, while file, line and evidence may be null and default to null.
 */
data class DraftedVerdict(
    val id: String = "",
    val verdict: String = "",
    val why: String = "",
    val file: String? = null,
    val line: Int? = null,
    val evidence: DraftedEvidence? = null,
)
