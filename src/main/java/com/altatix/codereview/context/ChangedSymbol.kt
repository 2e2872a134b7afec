package com.altatix.codereview.context

/**
 * A symbol touched by a change, with its location in [file] from [startLine] to [endLine].
 *
 * [indexId] is an optional identifier for the symbol.
 */
data class ChangedSymbol(
    val name: String,
    val owner: String,
    val kind: String,
    val file: String,
    val startLine: Int,
    val endLine: Int,
    val callable: Boolean,
    val signature: String = "",
    val indexId: String? = null,
) {
    /** `owner.name`, or just the name when the owner is blank. */
    val label: String get() = if (owner.isBlank()) name else "$owner.$name"
}
