package app.review

import com.altatix.linter.LintRule
import com.altatix.linter.rule.LoadedRules

/** Severity overrides of the linter's rules, by rule id. */
object RuleOverrides {
    /**
     * The request's own overrides when it carries them; otherwise the rule source's "linter/<id>"
     * severity choices, keyed by id.
     */
    fun read(request: AnalysisRequest): Map<String, String> =
        request.ruleOverrides ?: request.fileSource.overrides
            .filterKeys { it.startsWith("linter/") }
            .mapKeys { it.key.removePrefix("linter/") }

    /** The overrides as rules; values that are not a known severity are left out. */
    fun toRules(overrides: Map<String, String>): LoadedRules =
        LoadedRules(overrides.filterValues { it in LintRule.SEVERITIES }.map { (id, severity) -> LintRule(id = id, severity = severity) })
}
