package com.altatix.codereview.health.calibration

/**
 * Calibration against the pinned [Benchmark] corpus.
 */
object Calibration {
    /**
     * Equality compares all six fields, including stamp, because this is a data class.
     */
    data class Result(
        val files: Int,
        val missing: Int,
        val score: Double,
        val linesOfCode: Double,
        /** Code health for the corpus; null when unavailable. */
        val codeHealth: Double?,
        val stamp: String,
    )

}
