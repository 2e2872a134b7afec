package com.altatix.codereview.github

/** A pull request's number, title and description. */
data class PullDescription(val number: Int, val title: String, val body: String)
