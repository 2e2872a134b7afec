// Stands in for the maker's com.altatix.git.history module (no registry serves it): a
// repository's commit history with each commit's file changes, read with JGit.
package com.altatix.git.history

/** The commits reachable from [head], newest first. */
class GitHistory(
    val head: String,
    val commits: List<GitCommit>,
)

/**
 * One commit. [mainline] is true on the first-parent chain from the head; [merge] when it has more
 * than one parent. [added] and [removed] count the lines changed against the first parent (or
 * against nothing for a root commit), summed over [files]. [time] is the commit time in epoch
 * milliseconds.
 */
class GitCommit(
    val sha: String,
    val parents: List<String>,
    val mainline: Boolean,
    val merge: Boolean,
    val subject: String,
    val author: String,
    val email: String,
    val time: Long,
    val added: Int,
    val removed: Int,
    val files: List<GitFileChange>,
)

/** One file a commit changed: its path after the commit (before it, for a deletion). */
class GitFileChange(
    val path: String,
    val added: Int,
    val removed: Int,
)
