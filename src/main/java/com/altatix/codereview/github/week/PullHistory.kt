package com.altatix.codereview.github.week

import java.time.Instant

/**
 * Pull requests fetched for a window.
 *  - [complete]: whether the fetch is complete.
 *  - [from]: earliest instant covered.
 *  - [mergesFrom]: earliest instant covered for merge queries.
 */
data class PullHistory(
    val pulls: List<PullRecord>,
    val complete: Boolean,
    val fetchedAt: Long,
    val from: Instant? = null,
    val mergesFrom: Instant? = null,
    val loading: Boolean = false,
    val failed: String? = null,
) {
    /**
     * Earliest instant covered for merge queries: whichever of [mergesFrom] and [from]
     * is earlier, or null when neither is set.
     */
    val merges: Instant? get() = listOfNotNull(mergesFrom, from).minOrNull()
}
