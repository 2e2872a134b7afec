/*
 * Holds one custom rule's settings as plain data, and every field has a default.
 */
package com.altatix.codereview.tuning

data class CustomRule(
    val id: String = "",
    val title: String = "",
    val severity: String = "concern",
    val pattern: String = "",
    val message: String = "",
    val extensions: List<String> = emptyList(),
    val tests: Boolean? = null,
    val sentence: String = "",
)
