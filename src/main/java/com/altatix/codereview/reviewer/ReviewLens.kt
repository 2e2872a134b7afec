package com.altatix.codereview.reviewer

/**
 * Plain data holder; as a data class, equality compares all four fields.
 */
data class ReviewLens(
    val id: String,
    val label: String,
    val description: String,
    val checklist: String,
)
