/*
 * Pairs an optional profile with custom rules, and both are empty by default.
 */
package com.altatix.codereview.tuning

data class RepoRules(
    val profile: RuleProfile? = null,
    val custom: List<CustomRule> = emptyList(),
)
