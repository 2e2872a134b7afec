/*
 * Immutable review result for one range; its nullable posting fields allow a range not yet posted.
 */
package com.altatix.codereview.store

data class ReviewedRange(
    val range: String,
    val pullRequest: Int?,
    val postedUrl: String?,
    val postedAt: Long?,
    val model: String?,
    val summary: Boolean,
    val comments: Int,
    val posted: Int,
    val updatedAt: Long,
)
