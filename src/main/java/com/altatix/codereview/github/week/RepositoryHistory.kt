package com.altatix.codereview.github.week

import java.time.Instant

/**
 * One repository: its GitHub pull history plus the pulls recorded for it locally.
 * [localFrom] is the moment the local pulls are from, or null when there is none.
 */
data class RepositoryHistory(
    val repository: String,
    val github: PullHistory,
    val local: List<PullRecord> = emptyList(),
    val localFrom: Instant? = null,
)
