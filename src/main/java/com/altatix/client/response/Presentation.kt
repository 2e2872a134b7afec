/*
 * Bundles a change for one page: the Sneak, both revisions and each file's diff, with a format
 * version and a generation time kept as a string.
 */
package com.altatix.client.response

/** The presentation bundle of a change: the Sneak and each file's diff, ready for a page. */
data class PresentationBundle(
    val version: Int,
    val title: String,
    val repoName: String,
    val base: ReviewRevision,
    val head: ReviewRevision,
    val generatedAt: String,
    val sneak: SneakResponse,
    val files: List<PresentationFile>,
    val contextLines: Int,
)

/**
 * One file of the bundle; diff is nullable, with skipReason beside it.
 */
data class PresentationFile(
    val path: String,
    val oldPath: String?,
    val status: String,
    val added: Int,
    val removed: Int,
    val diff: ReviewDiffResponse?,
    val skipReason: String?,
)
