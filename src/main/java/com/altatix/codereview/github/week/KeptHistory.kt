package com.altatix.codereview.github.week

import java.time.Instant

/**
 * Saved pull requests with the span they were searched over.
 *
 * [complete] stays `true` only while every search merged in was complete.
 */
internal data class KeptHistory(
    val pulls: List<PullRecord>,
    val from: Instant,
    val checkedAt: Instant,
    val complete: Boolean,
) {
    /** Merges [more] in; a newer record replaces a kept one with the same number. */
    fun with(more: Searched, from: Instant = this.from, checkedAt: Instant = this.checkedAt): KeptHistory {
        // Keeps first-seen order: [3, 5] merged with [5, 7] gives [3, new 5, 7].
        val byNumber = linkedMapOf<Int, PullRecord>()
        (pulls + more.pulls).forEach { byNumber[it.number] = it }
        // Once complete is false, no later merge sets it back.
        return KeptHistory(byNumber.values.toList(), from, checkedAt, complete && more.complete)
    }
}
