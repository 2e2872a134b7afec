/*
 * Plain value holder; every field has a default, so it builds with no arguments and verdict
 * "skip".
 */
package com.altatix.codereview.draft.write

data class DraftedStep(
    val file: String = "",
    val hunk: String = "",
    val thinking: String = "",
    val verdict: String = "skip",
    val reason: String = "",
)
