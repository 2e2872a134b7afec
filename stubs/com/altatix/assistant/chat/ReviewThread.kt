// Stands in for the maker's com.altatix.assistant.chat module (no registry serves it): the
// reviewer's chat threads about a change.
package com.altatix.assistant.chat

/**
 * One chat thread, anchored to a [file]'s lines ([side], [startLine]..[endLine]), to a case, or to
 * the whole change when both are null. When [summary] is set, it covers the first [summarized]
 * exchanges.
 */
data class ReviewThread(
    val conversationId: String,
    val exchanges: List<ReviewExchange>,
    val file: String? = null,
    val caseId: String? = null,
    val side: String? = null,
    val startLine: Int? = null,
    val endLine: Int? = null,
    val summary: String? = null,
    val summarized: Int = 0,
)

/** One question of the reviewer and the assistant's answer, if it gave one. */
data class ReviewExchange(
    val question: String,
    val answer: String? = null,
)
