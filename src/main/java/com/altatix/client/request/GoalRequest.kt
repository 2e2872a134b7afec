package com.altatix.client.request

/** Sets a review-score goal, for one file or (file null) the whole folder. */
data class GoalRequest(
    val file: String? = null,
    val target: Double,
    val dueAt: Long? = null,
)
