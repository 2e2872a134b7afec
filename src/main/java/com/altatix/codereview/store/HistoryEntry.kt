/*
 * Stores a DraftSnapshot together with an id, a Long creation time and a reason string.
 */
package com.altatix.codereview.store

data class HistoryEntry(
    val id: String,
    val createdAt: Long,
    val reason: String,
    val snapshot: DraftSnapshot,
)
