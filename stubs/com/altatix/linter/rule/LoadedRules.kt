// Stand-in for the maker's linter module (com.altatix.linter.rule): the rules a linter loaded, the
// ones it could not parse, and the ids switched off.
package com.altatix.linter.rule

import com.altatix.linter.LintRule

data class LoadedRules(
    val rules: List<LintRule>,
    val broken: List<BrokenRule> = emptyList(),
    val off: List<String> = emptyList(),
) {
    /** A rule that could not be read; [id] is null when not even the id could be. */
    data class BrokenRule(val id: String?, val reason: String)
}
