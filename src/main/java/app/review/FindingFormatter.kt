/*
 * Builds a one-sentence message for a measured metric by choosing a fact clause for its metric and
 * joining it to a clause that says which limit applies and where that limit came from. Analyzer
 * findings keep their own message.
 */
package app.review

import com.altatix.linter.metric.Metric
import com.altatix.linter.metric.Metrics
import com.altatix.linter.threshold.Threshold
import com.altatix.staticanalysis.AnalyzerFinding

/**
 * Turns a measured value and the limit in force into one plain sentence,
 * and passes analyzer findings through with their own message.
 */
object FindingFormatter {
    fun describeMeasure(
        measure: Metrics.Measure,
        threshold: Threshold,
    ): String {
        val value = measure.value
        // A definedIn of "built-in" with max 40 gives "the built-in limit is 40". Any other source
        // is named in parentheses after the limit.
        val limit =
            if (threshold.definedIn == "built-in") {
                "the built-in limit is ${threshold.max}"
            } else {
                "this project's limit is ${threshold.max} (${threshold.definedIn})"
            }
        val fact =
            when (measure.metric) {
                Metric.FUNCTION_LINES -> "${describeSubject(measure.subject, capitalize = true)} is $value lines long"
                Metric.NESTING_DEPTH -> "${describeSubject(measure.subject, capitalize = true)} nests its blocks $value levels deep"
                Metric.CONDITION_PARTS -> "A condition in ${describeSubject(measure.subject, capitalize = false)} joins $value parts with and/or"
                // The subject is used as it stands, so a bare name gets no "()" added.
                Metric.PARAMETERS -> "${measure.subject} takes $value parameters"
                Metric.REPEATED_BLOCK_LINES -> "$value lines of this file repeat a block that appears elsewhere in it"
                Metric.CLASS_COHESION -> {
                    // Each group becomes "{a, b}", and the groups are joined with ", ". For
                    // example, [[x, y], [z]] gives "{x, y}, {z}". Null groups add no suffix.
                    val split = measure.groups?.joinToString(", ") { group -> group.joinToString(", ", "{", "}") }
                    val where = split?.let { ": $it" } ?: ""
                    "${measure.subject}'s methods fall into $value groups that share no fields$where"
                }
            }
        // For FUNCTION_LINES with subject "parse", value 80 and a built-in max of 40, the result
        // is "parse() is 80 lines long; the built-in limit is 40."
        return "$fact; $limit."
    }

    /** The analyzer's own message, unchanged. */
    fun describeFinding(finding: AnalyzerFinding): String = finding.message

    private fun describeSubject(
        subject: String,
        capitalize: Boolean,
    ): String =
        when {
            // A subject without a space is a bare function name.
            " " !in subject -> "$subject()"
            // The space check comes first, so a bare name is never prefixed with "The".
            capitalize -> "The $subject"
            else -> "the $subject"
        }
}
