/*
 * Models the commit panel and the result of a commit; the result embeds a full
 * CommitStatusResponse taken after the commit.
 */
package com.altatix.client.response

/** The commit panel: branch, upstream, changed files and what blocks a commit or push. */
data class CommitStatusResponse(
    val open: Boolean,
    val branch: String? = null,
    val upstream: String? = null,
    val remote: String? = null,
    val remoteUrl: String? = null,
    val ahead: Int = 0,
    val behind: Int = 0,
    val files: List<WorkingFileResponse> = emptyList(),
    val openConcerns: List<OpenConcernResponse> = emptyList(),
    val author: String? = null,
    val commitBlockReason: String? = null,
    val transport: String? = null,
    val pushBlockReason: String? = null,
)

/**
 * One working-tree file; staged tells whether it is in the index.
 */
data class WorkingFileResponse(val path: String, val status: String, val staged: Boolean)

data class CommitMessageResponse(val message: String)

/**
 * Reports the push outcome next to the commit: pushed, pushedTo and pushError, with status as the
 * panel's state afterwards.
 */
data class CommitResultResponse(
    val commitId: String?,
    val summary: String?,
    val pushed: Boolean,
    val pushedTo: String?,
    val pushError: String?,
    val status: CommitStatusResponse,
)
