/*
 * Holds base, head and state strings, and every numeric field defaults to zero.
 */
package com.altatix.codereview.draft

data class ActiveDraftSnapshot(
    val base: String,
    val head: String,
    val state: String,
    val partsDone: Int = 0,
    val parts: Int = 0,
    val comments: Int = 0,
    val updatedAt: Long = 0L
)
