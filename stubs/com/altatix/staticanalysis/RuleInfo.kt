// Stand-in for the maker's static-analysis module (com.altatix.staticanalysis): the catalog entry
// of one built-in rule ([source] names the analyzer or linter that checks it, when there is one).
package com.altatix.staticanalysis

data class RuleInfo(
    val key: String,
    val title: String,
    val severity: String,
    val source: String? = null,
)
