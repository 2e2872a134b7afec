/*
 * Holds one review run as an immutable value; the defaults let a new run be built from its id,
 * workspace, range and start time alone.
 */
package com.altatix.codereview.store

import com.altatix.client.response.DraftLogLine

/**
 * One review run: its range, state, model, counters and log tails.
 */
data class ReviewRun(
    val id: String,
    val workspace: String,
    val range: String,
    val startedAt: Long,
    val endedAt: Long? = null,
    val state: String = RUNNING,
    val provider: String? = null,
    val model: String? = null,
    val comments: Int = 0,
    val calls: Int = 0,
    val inputTokens: Long = 0,
    val outputTokens: Long = 0,
    val log: List<DraftLogLine> = emptyList(),
    val testState: String? = null,
    val testLog: List<DraftLogLine> = emptyList(),
) {
    companion object {
        /**
         * The default state string; only a copy with another value replaces it.
         */
        const val RUNNING = "running"
    }
}
