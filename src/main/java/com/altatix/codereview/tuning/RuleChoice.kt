/*
 * Records a rule's action, file location and reason, and line defaults to zero.
 */
package com.altatix.codereview.tuning

data class RuleChoice(
    val rule: String = "",
    val action: String = "",
    val file: String = "",
    val line: Int = 0,
    val why: String = "",
)
