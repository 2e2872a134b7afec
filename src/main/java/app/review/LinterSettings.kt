package app.review

import com.altatix.linter.metric.Metric
import com.altatix.linter.project.ProjectLinter
import com.altatix.linter.threshold.Threshold
import com.altatix.sourceparser.Language

/**
 * What the review endpoints need of the linter side: its threshold tables,
 * two rule-name lookups, and the runners to list.
 */
class LinterSettings(
    private val thresholdTables: Map<ProjectLinter.Kind?, ThresholdTable>,
    /** rule name → display name. */
    private val displayNames: Map<String, String>,
    /** rule name → short name. */
    private val shortNames: Map<String, String>,
    val linters: List<ProjectLinter>,
    val runtimeName: String,
    val runtimePath: String,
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
     * Both lookups return null for an unknown rule name and give no fallback.
     */
    fun displayNameFor(ruleName: String): String? = displayNames[ruleName]

    fun shortNameFor(ruleName: String): String? = shortNames[ruleName]

    /** The runner that reads this language, or null when none does. */
    private fun kindFor(language: Language): ProjectLinter.Kind? =
        when (language) {
            Language.KOTLIN -> ProjectLinter.Kind.DETEKT
            Language.JAVASCRIPT, Language.TYPESCRIPT, Language.TSX -> ProjectLinter.Kind.ESLINT
            Language.PYTHON -> ProjectLinter.Kind.RUFF
            else -> null
        }
}
