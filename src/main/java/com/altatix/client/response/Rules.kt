/*
 * Models review rules, the folder's linter configs, rule profiles both proposed and applied, and
 * custom pattern rules with a trial of their matches. A proposal lists RuleChoiceResponse entries
 * in the same shape an applied profile keeps, each citing a file and line.
 */
package com.altatix.client.response

/**
 * A saved review rule, matching ReviewRuleRequest but with id required.
 */
data class ReviewRuleResponse(
    val id: String,
    val title: String,
    val text: String,
    val paths: List<String>,
    val enabled: Boolean,
)

/** The folder's rules: its linter configs, the applied profile and its custom rules. */
data class RepoRulesResponse(
    val linters: List<LinterConfigResponse>,
    val profile: RuleProfileResponse?,
    val customRules: List<CustomRuleResponse>,
)

/**
 * A linter config file and the tool it belongs to.
 */
data class LinterConfigResponse(val path: String, val tool: String)

/** An applied rule profile; `stale` when a cited config file changed since it was approved. */
data class RuleProfileResponse(
    val rules: List<RuleChoiceResponse>,
    val linters: List<String>,
    val model: String?,
    val approvedAt: Long,
    val stale: Boolean,
)

/** A built-in rule set to an action, with the config line that justifies it. */
data class RuleChoiceResponse(
    val rule: String,
    val title: String,
    val action: String,
    val defaultSeverity: String,
    val file: String,
    val line: Int,
    val why: String,
)

/**
 * A custom rule as stored; unlike CustomRuleRequest, it carries no match or pass lists.
 */
data class CustomRuleResponse(
    val id: String,
    val title: String,
    val severity: String,
    val pattern: String,
    val message: String,
    val extensions: List<String>,
    val tests: Boolean?,
    val sentence: String,
)

/** An AI-proposed rule profile with the conventions it read from the folder. */
data class RuleProfileProposalResponse(
    val linters: List<String>,
    val rules: List<RuleChoiceResponse>,
    val conventions: List<ConventionResponse>,
    val notes: List<String>,
    val model: String?,
)

/**
 * A convention read from the folder, with the file and line it came from.
 */
data class ConventionResponse(
    val title: String,
    val text: String,
    val paths: List<String>,
    val file: String,
    val line: Int,
)

/** A drafted custom rule and where it matches in the folder. */
data class CustomRuleDraftResponse(
    val rule: CustomRuleResponse,
    val matches: List<RuleMatchResponse>,
    val total: Int,
    val files: Int,
    val problems: List<String>,
)

/**
 * One match: a path, a line and the matched text.
 */
data class RuleMatchResponse(val path: String, val line: Int, val text: String)
