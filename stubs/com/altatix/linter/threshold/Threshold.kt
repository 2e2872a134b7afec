// Stand-in for the maker's linter module (com.altatix.linter.threshold): the limit in force for one
// metric, the rule it charges under, and where it was set ("built-in" or "path:line").
package com.altatix.linter.threshold

data class Threshold(
    val max: Int,
    val rule: String,
    val definedIn: String?,
)
