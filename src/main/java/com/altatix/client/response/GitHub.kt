/*
 * Models the GitHub connection, a sign-in in progress and pull requests. A sign-in reports its
 * state through GitHubLoginResponse. A pull request reports both its refs and its commit ids,
 * along with where its source lives.
 */
package com.altatix.client.response

/** The GitHub connection of the open folder: binding, sign-in and its source. */
data class GitHubStatusResponse(
    val bound: Boolean,
    val appConfigured: Boolean,
    val host: String,
    val repository: String?,
    val remote: String?,
    val message: String?,
    val connected: Boolean = false,
    val login: String? = null,
    val source: String? = null,
    val saved: Boolean = false,
)

/** The state of a GitHub sign-in (device flow or token): what the UI shows while it runs and after. */
data class GitHubLoginResponse(
    val state: String,
    val host: String? = null,
    val userCode: String? = null,
    val verificationUri: String? = null,
    val expiresAt: Long? = null,
    val login: String? = null,
    val message: String? = null,
)

/**
 * A pull request with its refs and SHAs on both sides; createdAt and updatedAt are strings here,
 * not the epoch Long values used elsewhere.
 */
data class PullRequestResponse(
    val number: Int,
    val title: String,
    val url: String,
    val state: String,
    val draft: Boolean,
    val author: String?,
    val baseRef: String,
    val headRef: String,
    val baseSha: String,
    val headSha: String,
    val headAvailable: Boolean,
    val compareBase: String?,
    val headName: String?,
    val createdAt: String?,
    val updatedAt: String?,
    val labels: List<PullRequestLabelResponse>,
    val requestedReviewers: List<String>,
    val sourceDir: String,
    val repository: String?,
    val fromGitHub: Boolean,
)

/**
 * A label and its colour string.
 */
data class PullRequestLabelResponse(val name: String, val color: String)
