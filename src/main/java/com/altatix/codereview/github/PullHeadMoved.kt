package com.altatix.codereview.github

/** The head of pull request [number] in [repository], on [branch], moved from [from] to [to]. */
data class PullHeadMoved(
    val repository: String,
    val number: Int,
    val branch: String,
    val from: String,
    val to: String,
)
