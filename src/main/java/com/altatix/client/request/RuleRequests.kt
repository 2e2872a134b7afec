/*
 * Models the bodies that save a review rule, apply a rule profile, and save or draft a custom
 * pattern rule.
 */
package com.altatix.client.request

data class ReviewRuleRequest(
    val id: String? = null,
    val title: String,
    val text: String,
    val paths: List<String> = emptyList(),
    val enabled: Boolean = true,
)

/** Applies a rule profile: the chosen rules, the linters and the model that proposed it. */
data class RuleProfileRequest(
    val rules: List<Choice> = emptyList(),
    val linters: List<String> = emptyList(),
    val model: String? = null,
) {
    /**
     * One rule choice of a profile, citing the file and line that justify its action.
     */
    data class Choice(
        val rule: String,
        val action: String,
        val file: String,
        val line: Int,
        val why: String,
    )
}

/**
 * id is nullable, and tests is a three-state Boolean: true, false or unset.
 */
data class CustomRuleRequest(
    val id: String? = null,
    val title: String,
    val severity: String,
    val message: String,
    val pattern: String,
    val extensions: List<String> = emptyList(),
    val tests: Boolean? = null,
    val match: List<String> = emptyList(),
    val pass: List<String> = emptyList(),
    val sentence: String = "",
)

/**
 * Drafts a rule from a sentence, with optional match and pass lists.
 */
data class CustomRuleDraftRequest(
    val sentence: String,
    val match: List<String> = emptyList(),
    val pass: List<String> = emptyList(),
)
