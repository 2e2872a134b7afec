package com.altatix.codereview.analysis

/**
 * Verdict for a single finding.
 *
 * `verdict` is one of [REAL], [NOT_REAL], or [UNSURE].
 * `line` is the line the verdict refers to; `model` is the model id used.
 */
data class TriageVerdict(
    val verdict: String,
    val why: String,
    val line: Int,
    val model: String,
) {
    companion object {
        const val REAL = "real"
        const val NOT_REAL = "not_real"
        const val UNSURE = "unsure"

        /**
         * Holds exactly the three accepted values; `verdict` is a plain String, so nothing here
         * enforces them.
         */
        val ALL = setOf(REAL, NOT_REAL, UNSURE)
    }
}
