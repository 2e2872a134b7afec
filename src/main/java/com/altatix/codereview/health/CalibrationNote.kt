/*
 * Turns a bundled markdown calibration note into a CalibrationResponse. readCalibration loads the
 * resource, and parseCalibration pulls three values out with regexes: the review-score
 * correlation, the lines-of-code baseline and the file count. It then phrases a one-sentence
 * verdict from them.
 */
package com.altatix.codereview.health

import com.altatix.client.response.CalibrationResponse

object CalibrationNote {

    /**
     * This matches a table row whose first cell starts with "Review score" and captures the number
     * in the next cell. MULTILINE lets ^ anchor at every line.
     */
    private val reviewScorePattern =
        Regex("""^\|\s*Review score[^|]*\|\s*(-?\d+(?:\.\d+)?)\s*\|""", RegexOption.MULTILINE)
    private val linesOfCodePattern =
        Regex("""^\|\s*Lines of code alone[^|]*\|\s*(-?\d+(?:\.\d+)?)\s*\|""", RegexOption.MULTILINE)
    private val filesScoredPattern = Regex("""Files scored:\s*(\d+)""")

    fun readCalibration(): CalibrationResponse {
        // A missing resource yields null, which parseCalibration reports as unchecked.
        val text = CalibrationNote::class.java.getResource("/health/score-calibration.md")?.readText()
        return parseCalibration(text)
    }

    fun parseCalibration(text: String?): CalibrationResponse {
        val rho = text?.let { reviewScorePattern.find(it)?.groupValues?.get(1)?.toDoubleOrNull() }
        // Without a parsable review-score row, the note says nothing usable, so the other rows are
        // never read.
        if (text == null || rho == null) {
            return CalibrationResponse(
                false,
                null,
                "The Review score is not checked against expert labels.",
                null,
            )
        }
        val lines = linesOfCodePattern.find(text)?.groupValues?.get(1)?.toDoubleOrNull()
        val files = filesScoredPattern.find(text)?.groupValues?.get(1)
        val onFiles = files?.let { " on $it files" }.orEmpty()
        val versus = when {
            lines == null -> ""
            rho > lines -> " Counting lines alone reaches $lines: the score does better."
            else -> " Counting lines alone reaches $lines: the score is not yet better than counting lines, and its thresholds are not tuned."
        }
        return CalibrationResponse(
            true,
            rho,
            "Spearman's ρ with the experts' maintainability is $rho$onFiles.$versus",
            "docs/feature/codereview/research_notes/score-calibration.md",
        )
    }
}
