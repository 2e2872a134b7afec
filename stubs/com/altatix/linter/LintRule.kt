// Stand-in for the maker's linter module (com.altatix.linter): one linter rule with its check, the
// files it applies to, its examples and, for built-in rules, how to fix what it finds.
package com.altatix.linter

data class LintRule(
    val id: String,
    val title: String = "",
    val severity: String,
    val message: String = "",
    /** The check that finds the rule's matches; a regex check for custom rules. */
    val check: Any? = null,
    val scope: RuleScope = RuleScope(),
    val examples: RuleExamples = RuleExamples(),
    val sentence: String = "",
    val fix: String? = null,
) {
    companion object {
        /** The severities a rule may carry, most severe first. */
        val SEVERITIES: List<String> = listOf("blocker", "concern", "question", "nit")
    }
}

/** Which files a rule applies to: glob patterns, and whether tests are included (null: both). */
data class RuleScope(
    val include: List<String> = emptyList(),
    val tests: Boolean? = null,
)

/** Lines the rule must match and lines it must pass. */
data class RuleExamples(
    val match: List<String> = emptyList(),
    val pass: List<String> = emptyList(),
)
