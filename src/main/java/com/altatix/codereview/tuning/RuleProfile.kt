/*
 * Groups rule choices, linters and hashes, with model defaulting to null and approvedAt to zero.
 */
package com.altatix.codereview.tuning

data class RuleProfile(
    val rules: List<RuleChoice> = emptyList(),
    val linters: List<String> = emptyList(),
    val hashes: Map<String, String> = emptyMap(),
    val model: String? = null,
    val approvedAt: Long = 0,
)
