/*
 * Reads commits, files and file text from a JGit repository, limited to one folder inside its work
 * tree. open finds the repository, works out the folder's path within the work tree, and stores it
 * as a prefix ending in "/", or as an empty string when the folder is the work tree itself. Every
 * path that goes out is trimmed by local, which drops paths outside the prefix. Every path that
 * comes in gets the prefix added again, as in textOf. The reader owns the Repository, so callers
 * must close it.
 */
package app.review

import com.altatix.git.history.GitHistory
import com.altatix.git.history.GitHistoryCache
import java.nio.file.Path
import org.eclipse.jgit.lib.Constants
import org.eclipse.jgit.lib.Repository
import org.eclipse.jgit.lib.RepositoryBuilder
import org.eclipse.jgit.revwalk.RevWalk
import org.eclipse.jgit.treewalk.TreeWalk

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

    /** The sha of HEAD, or "HEAD" itself in a repository without commits. */
    fun head(): String = repo.resolve(Constants.HEAD)?.name ?: Constants.HEAD

    /** The branch the remote names as its default, else the checked-out branch. */
    fun defaultBranch(): String? {
        // Reads the target of the origin/HEAD symbolic ref, e.g. "refs/remotes/origin/main". It is
        // used only when it resolves to a commit.
        val remoteHead = repo.exactRef("refs/remotes/origin/HEAD")?.target?.name
        if (remoteHead != null && repo.resolve(remoteHead) != null) return remoteHead
        // A detached HEAD gives a name outside refs/heads/, so this returns null in that case.
        val current = repo.fullBranch ?: return null
        return current.takeIf { it.startsWith(Constants.R_HEADS) && repo.resolve(it) != null }
    }

    /**
     * Null when the branch name does not resolve.
     */
    fun revisionOf(branch: String): Revision? = repo.resolve(branch)?.let { Revision(it.name) }

    /** The files of [revision] under the folder. */
    fun filesOf(revision: Revision): List<String> {
        val sha = revision.sha ?: return emptyList()
        return RevWalk(repo).use { walk ->
            TreeWalk(repo).use { tree ->
                tree.addTree(walk.parseCommit(repo.resolve(sha)).tree)
                // Recursive mode yields every file in nested trees instead of only the top-level
                // entries.
                tree.isRecursive = true
                val out = ArrayList<String>()
                // local drops paths outside the folder and strips the prefix from the rest.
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
            // forPath returns null for a missing path, which makes textOf return null.
            TreeWalk.forPath(repo, prefix + path, commit.tree)?.use { tree ->
                val bytes = repo.open(tree.getObjectId(0)).bytes
                // Any zero byte marks the file as binary, so a file containing even one NUL byte
                // gives null.
                if (bytes.any { it == 0.toByte() }) null else String(bytes, Charsets.UTF_8)
            }
        }
    }

    /** The remote "origin" URL, or the first remote's. */
    fun remoteUrl(): String? {
        val config = repo.config
        // "origin" is preferred. Otherwise the first configured remote is used, and with no
        // remotes the result is null.
        val remote = config.getSubsections("remote").let { if ("origin" in it) "origin" else it.firstOrNull() }
            ?: return null
        return config.getString("remote", remote, "url")
    }

    /** Commits reachable from [current] made at or after [fromMs], newest first, with the folder's files they changed. */
    fun log(fromMs: Long, current: String): GitHistory {
        // An unresolvable name gives an empty history labelled with that name.
        val start = repo.resolve(current) ?: return GitHistory(current, emptyList())
        // The commit walk is told not to follow renames and not to keep to the first-parent line,
        // and it maps every path through local.
        return GitHistory(start.name, GitHistoryCache.readCommits(repo, start, fromMs, mainline = false, renames = false, local = ::local))
    }

    override fun close() = repo.close()

    private fun local(path: String): String? = if (path.startsWith(prefix)) path.removePrefix(prefix) else null

    companion object {
        /** Opens the repository holding [root]; null when there is none. */
        fun open(root: Path, subdir: String = ""): GitHistoryReader? {
            val repo = runCatching {
                RepositoryBuilder().setMustExist(true).findGitDir(root.toFile()).build()
            }.getOrNull() ?: return null
            // A repository without a work tree makes this fail, and the repository opened above is
            // closed before null is returned.
            val work = runCatching { repo.workTree.toPath().toRealPath() }.getOrNull()
                ?: return null.also { repo.close() }
            // For example, a work tree at /w and a root at /w/app/web give "app/web". Backslashes
            // are turned into slashes, and a failure gives "", which treats the root as the work
            // tree.
            val inRepo = runCatching { work.relativize(root.toRealPath()).toString().replace('\\', '/') }.getOrDefault("")
            // With subdir "/src/", this gives "app/web/src" and the stored prefix "app/web/src/".
            // Both parts empty give an empty prefix.
            val prefix = listOf(inRepo, subdir.trim('/')).filter { it.isNotEmpty() }.joinToString("/")
            return GitHistoryReader(repo, if (prefix.isEmpty()) "" else "$prefix/")
        }
    }
}
