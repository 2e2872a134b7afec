/*
 * Plain value holder of three strings, each defaulting to empty, so no-argument construction
 * works.
 */
package com.altatix.codereview.draft.write

data class DraftedTraceStep(
    val file: String = "",
    val line: String = "",
    val note: String = "",
)
