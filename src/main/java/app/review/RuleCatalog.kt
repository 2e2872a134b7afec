/*
 * Joins the built-in analyzers' rule infos with the default linter rules, which are loaded anew on
 * each call of all().
 */
package app.review

import com.altatix.staticanalysis.RuleInfo

/**
 * The built-in rules a rule profile may turn off or re-grade, keyed as the rule source keys them:
 * the analyzers' rules as "analyzer/rule", the linter's structure rules as "linter/<id>".
 */
object RuleCatalog {
    fun all(): List<RuleInfo> =
        BuiltInAnalyzers.ruleInfos() +
            DefaultRules.load().rules.map { RuleInfo("linter/${it.id}", it.title, it.severity, "Linter") }
}
