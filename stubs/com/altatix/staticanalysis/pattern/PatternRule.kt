// Stand-in for the maker's static-analysis module (com.altatix.staticanalysis.pattern): a rule that
// is a regular expression matched against each line of the files it applies to.
package com.altatix.staticanalysis.pattern

import com.altatix.staticanalysis.AnalyzerFinding

data class PatternRule(
    val id: String,
    val title: String,
    val severity: String,
    val regex: Regex,
    val message: String,
    /** File extensions without the dot; empty means every file. */
    val extensions: Set<String> = emptySet(),
    /** true: only test files; false: never test files; null: both. */
    val tests: Boolean? = null,
    val custom: Boolean = false,
) {
    val pattern: String get() = regex.pattern

    /** True when the rule applies to [path]. */
    fun appliesTo(path: String): Boolean {
        val ext = path.substringAfterLast('/').substringAfterLast('.', "").lowercase()
        if (extensions.isNotEmpty() && ext !in extensions.map { it.lowercase().removePrefix(".") }) return false
        return when (tests) {
            null -> true
            else -> isTestPath(path) == tests
        }
    }

    /**
     * One finding per matching line among [lines] (1-based numbers in [only], or every line when
     * [only] is null), reported under [analyzer].
     */
    fun findIn(path: String, lines: List<String>, analyzer: String, only: Set<Int>? = null): List<AnalyzerFinding> {
        if (!appliesTo(path)) return emptyList()
        return lines.withIndex()
            .filter { (i, _) -> only == null || (i + 1) in only }
            .filter { (_, text) -> regex.containsMatchIn(text) }
            .map { (i, _) -> AnalyzerFinding(analyzer, id, title, path, i + 1, message, severity) }
    }

    companion object {
        private val testPath = Regex("""(^|/)(test|tests|__tests__|spec)(/|$)|(Test|Tests|Spec)\.\w+$|[._-](test|spec)\.\w+$|(^|/)test_[^/]*\.py$""")

        fun isTestPath(path: String): Boolean = testPath.containsMatchIn(path)
    }
}
