package com.altatix.codereview.git

/**
 * Where a push would land: the remote, its URL, and the remote branch.
 *
 * [url] may be null when no URL is known for the remote.
 */
data class PushTarget(
    val remote: String,
    val url: String?,
    val remoteBranch: String,
    /** True when the branch already tracks this remote. */
    val upstreamSet: Boolean,
)
