package app.review

import com.altatix.git.history.GitCommit
import com.altatix.git.history.GitFileChange
import com.altatix.git.history.GitHistory
import java.nio.file.Path
import java.time.Instant
import org.eclipse.jgit.diff.DiffEntry
import org.eclipse.jgit.diff.DiffFormatter
import org.eclipse.jgit.lib.Constants
import org.eclipse.jgit.lib.Repository
import org.eclipse.jgit.lib.RepositoryBuilder
import org.eclipse.jgit.revwalk.RevCommit
import org.eclipse.jgit.revwalk.RevSort
import org.eclipse.jgit.revwalk.RevWalk
import org.eclipse.jgit.revwalk.filter.CommitTimeRevFilter
import org.eclipse.jgit.treewalk.CanonicalTreeParser
import org.eclipse.jgit.treewalk.EmptyTreeIterator
import org.eclipse.jgit.treewalk.TreeWalk
import org.eclipse.jgit.util.io.DisabledOutputStream

/**
 * Reads a folder's git history with JGit. Paths are relative to the folder (and to [subdir] in it
 * when one is given); files outside it are left out.
 */
class GitHistoryReader private constructor(
    private val repo: Repository,
    private val prefix: String,
) : AutoCloseable {

    /** One revision of the repository. */
    class Revision(val sha: String?)

    /** The sha of HEAD, or null in a repository without commits. */
    fun head(): String = repo.resolve(Constants.HEAD)?.name ?: Constants.HEAD

    /** The branch the remote names as its default, else the checked-out branch. */
    fun defaultBranch(): String? {
        val remoteHead = repo.exactRef("refs/remotes/origin/HEAD")?.target?.name
        if (remoteHead != null && repo.resolve(remoteHead) != null) return remoteHead
        val current = repo.fullBranch ?: return null
        return current.takeIf { it.startsWith(Constants.R_HEADS) && repo.resolve(it) != null }
    }

    fun revisionOf(branch: String): Revision? = repo.resolve(branch)?.let { Revision(it.name) }

    /** The files of [revision] under the folder. */
    fun filesOf(revision: Revision): List<String> {
        val sha = revision.sha ?: return emptyList()
        return RevWalk(repo).use { walk ->
            TreeWalk(repo).use { tree ->
                tree.addTree(walk.parseCommit(repo.resolve(sha)).tree)
                tree.isRecursive = true
                val out = ArrayList<String>()
                while (tree.next()) local(tree.pathString)?.let { out += it }
                out
            }
        }
    }

    /** The text of [path] at [revision]; null when it is missing or binary. */
    fun textOf(revision: Revision, path: String): String? {
        val sha = revision.sha ?: return null
        return RevWalk(repo).use { walk ->
            val commit = walk.parseCommit(repo.resolve(sha))
            TreeWalk.forPath(repo, prefix + path, commit.tree)?.use { tree ->
                val bytes = repo.open(tree.getObjectId(0)).bytes
                if (bytes.any { it == 0.toByte() }) null else String(bytes, Charsets.UTF_8)
            }
        }
    }

    /** The remote "origin" URL, or the first remote's. */
    fun remoteUrl(): String? {
        val config = repo.config
        val remote = config.getSubsections("remote").let { if ("origin" in it) "origin" else it.firstOrNull() }
            ?: return null
        return config.getString("remote", remote, "url")
    }

    /** Commits reachable from [current] made at or after [fromMs], newest first, with the folder's files they changed. */
    fun log(fromMs: Long, current: String): GitHistory {
        val start = repo.resolve(current) ?: return GitHistory(current, emptyList())
        return RevWalk(repo).use { walk ->
            walk.sort(RevSort.COMMIT_TIME_DESC)
            walk.revFilter = CommitTimeRevFilter.after(Instant.ofEpochMilli(fromMs))
            walk.markStart(walk.parseCommit(start))
            val commits = walk.map { describe(walk, it) }
            GitHistory(start.name, commits)
        }
    }

    override fun close() = repo.close()

    private fun local(path: String): String? = if (path.startsWith(prefix)) path.removePrefix(prefix) else null

    private fun describe(walk: RevWalk, commit: RevCommit): GitCommit {
        val files = repo.newObjectReader().use { reader ->
            DiffFormatter(DisabledOutputStream.INSTANCE).use { formatter ->
                formatter.setRepository(repo)
                val parent = commit.parents.firstOrNull()?.let { walk.parseCommit(it) }
                val before = if (parent == null) EmptyTreeIterator() else CanonicalTreeParser(null, reader, parent.tree)
                formatter.scan(before, CanonicalTreeParser(null, reader, commit.tree)).mapNotNull { entry ->
                    val path = if (entry.changeType == DiffEntry.ChangeType.DELETE) entry.oldPath else entry.newPath
                    val edits = formatter.toFileHeader(entry).toEditList()
                    local(path)?.let { GitFileChange(it, edits.sumOf { e -> e.endB - e.beginB }, edits.sumOf { e -> e.endA - e.beginA }) }
                }
            }
        }
        return GitCommit(
            sha = commit.name,
            parents = commit.parents.map { it.name },
            mainline = false,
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

    companion object {
        /** Opens the repository holding [root]; null when there is none. */
        fun open(root: Path, subdir: String = ""): GitHistoryReader? {
            val repo = runCatching {
                RepositoryBuilder().setMustExist(true).findGitDir(root.toFile()).build()
            }.getOrNull() ?: return null
            val work = runCatching { repo.workTree.toPath().toRealPath() }.getOrNull()
                ?: return null.also { repo.close() }
            val inRepo = runCatching { work.relativize(root.toRealPath()).toString().replace('\\', '/') }.getOrDefault("")
            val prefix = listOf(inRepo, subdir.trim('/')).filter { it.isNotEmpty() }.joinToString("/")
            return GitHistoryReader(repo, if (prefix.isEmpty()) "" else "$prefix/")
        }
    }
}
