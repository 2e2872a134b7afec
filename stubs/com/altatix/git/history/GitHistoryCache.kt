// Stands in for the maker's com.altatix.git.history module (no registry serves it): reads a
// repository's commit history with JGit and keeps the last reading per repository and head.
package com.altatix.git.history

import java.nio.file.Path
import java.time.Instant
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible
import org.eclipse.jgit.diff.DiffEntry
import org.eclipse.jgit.diff.DiffFormatter
import org.eclipse.jgit.lib.AnyObjectId
import org.eclipse.jgit.lib.Repository
import org.eclipse.jgit.lib.RepositoryBuilder
import org.eclipse.jgit.revwalk.RevCommit
import org.eclipse.jgit.revwalk.RevSort
import org.eclipse.jgit.revwalk.RevWalk
import org.eclipse.jgit.revwalk.filter.CommitTimeRevFilter
import org.eclipse.jgit.treewalk.CanonicalTreeParser
import org.eclipse.jgit.treewalk.EmptyTreeIterator
import org.eclipse.jgit.util.io.DisabledOutputStream

class GitHistoryCache {
    private class Reading(val since: Long, val history: GitHistory)

    private val readings = ConcurrentHashMap<Pair<Path, String>, Reading>()

    /**
     * The history of the repository at [path] from [head] back to the commits made at or after
     * [sinceEpochMillis]; null when [path] is no repository or [head] does not resolve there.
     * A kept reading of the same head that reaches back far enough is narrowed instead of read
     * again.
     */
    suspend fun load(path: Path, sinceEpochMillis: Long, head: String): GitHistory? {
        val key = path.toAbsolutePath().normalize() to head
        readings[key]?.takeIf { it.since <= sinceEpochMillis }?.let { kept ->
            return GitHistory(kept.history.head, kept.history.commits.filter { it.time >= sinceEpochMillis })
        }
        val history = runInterruptible(Dispatchers.IO) { readHistory(key.first, sinceEpochMillis, head) } ?: return null
        readings[key] = Reading(sinceEpochMillis, history)
        return history
    }

    companion object {
        /** Reads the history on the calling thread. */
        private fun readHistory(path: Path, since: Long, head: String): GitHistory? {
            val repository = runCatching {
                RepositoryBuilder().setMustExist(true).findGitDir(path.toFile()).build()
            }.getOrNull() ?: return null
            return repository.use { repo ->
                val headId = repo.resolve(head) ?: return@use null
                GitHistory(repo.parseCommit(headId).name, readCommits(repo, headId, since))
            }
        }

        /**
         * The commits reachable from [headId] made at or after [since], newest first. [mainline] marks the
         * first-parent chain from [headId] (else no commit is marked); [renames] joins a file's removal and
         * addition into one rename; [local] maps each changed path and leaves the file out where it gives null.
         */
        fun readCommits(
            repo: Repository, headId: AnyObjectId, since: Long,
            mainline: Boolean = true, renames: Boolean = true, local: (String) -> String? = { it },
        ): List<GitCommit> = RevWalk(repo).use { walk ->
            val chain = HashSet<String>()
            var step: RevCommit? = walk.parseCommit(headId)
            while (mainline && step != null && step.commitTime * 1000L >= since) {
                chain += step.name
                step = step.parents.firstOrNull()?.let { walk.parseCommit(it) }
            }
            walk.reset()
            walk.sort(RevSort.COMMIT_TIME_DESC)
            walk.revFilter = CommitTimeRevFilter.after(Instant.ofEpochMilli(since))
            walk.markStart(walk.parseCommit(headId))
            walk.map { commit ->
                val files = changes(repo, walk, commit, renames, local)
                GitCommit(
                    sha = commit.name,
                    parents = commit.parents.map { it.name },
                    mainline = commit.name in chain,
                    merge = commit.parentCount > 1,
                    subject = commit.shortMessage,
                    author = commit.authorIdent.name,
                    email = commit.authorIdent.emailAddress,
                    time = commit.commitTime * 1000L,
                    added = files.sumOf { it.added },
                    removed = files.sumOf { it.removed },
                    files = files,
                )
            }
        }

        /** The files [commit] changed against its first parent, with their line counts. */
        private fun changes(
            repo: Repository, walk: RevWalk, commit: RevCommit, renames: Boolean, local: (String) -> String?,
        ): List<GitFileChange> =
            repo.newObjectReader().use { reader ->
                DiffFormatter(DisabledOutputStream.INSTANCE).use { formatter ->
                    formatter.setRepository(repo)
                    formatter.setDetectRenames(renames)
                    val parent = commit.parents.firstOrNull()?.let { walk.parseCommit(it) }
                    val before = if (parent == null) EmptyTreeIterator() else CanonicalTreeParser(null, reader, parent.tree)
                    val after = CanonicalTreeParser(null, reader, commit.tree)
                    formatter.scan(before, after).mapNotNull { entry ->
                        val path = if (entry.changeType == DiffEntry.ChangeType.DELETE) entry.oldPath else entry.newPath
                        val edits = formatter.toFileHeader(entry).toEditList()
                        local(path)?.let { GitFileChange(it, edits.sumOf { e -> e.endB - e.beginB }, edits.sumOf { e -> e.endA - e.beginA }) }
                    }
                }
            }
    }
}
