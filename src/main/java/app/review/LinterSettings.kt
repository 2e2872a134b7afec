package app.review

import com.altatix.linter.metric.Metric
import com.altatix.linter.project.ProjectLinter
import com.altatix.linter.threshold.Threshold
import com.altatix.sourceparser.Language

/**
 * What the review endpoints need of the linter side: its threshold tables,
 * two rule lookups, the runners to list, and the stamps of the rules.
 */
class LinterSettings(
    private val thresholdTables: Map<ProjectLinter.Kind?, ThresholdTable>,
    /** rule id → severity. */
    private val severities: Map<String, String>,
    /** rule id → how to fix what it finds. */
    private val fixes: Map<String, String>,
    val linters: List<ProjectLinter>,
    /** The stamp of the linter settings alone. */
    val settingsStamp: String,
    /** The stamp of the linter settings and the score table: the rules version. */
    val rulesStamp: String,
) {
    /**
     * The threshold in force for this metric in this language; null when its rule is off. A
     * language with no runner gives a null kind, whose table holds the built-in limits only.
     */
    fun thresholdFor(
        metric: Metric,
        language: Language,
    ): Threshold? {
        val kind = kindFor(language)
        val table = thresholdTables[kind] ?: throw NoSuchElementException("Key $kind is missing in the map.")
        return table.forMetric(metric, language)
    }

    /**
     * Both lookups return null for an unknown rule and give no fallback.
     */
    fun severityFor(rule: String): String? = severities[rule]

    fun fixFor(rule: String): String? = fixes[rule]

    /** The runner that reads this language, or null when none does. */
    private fun kindFor(language: Language): ProjectLinter.Kind? =
        when (language) {
            Language.KOTLIN -> ProjectLinter.Kind.DETEKT
            Language.JAVASCRIPT, Language.TYPESCRIPT, Language.TSX -> ProjectLinter.Kind.ESLINT
            Language.PYTHON -> ProjectLinter.Kind.RUFF
            else -> null
        }
}
