package com.altatix.codereview.github.week

/** An issue that a pull request closes. */
data class ClosedIssue(
    val number: Int,
    val title: String,
)
