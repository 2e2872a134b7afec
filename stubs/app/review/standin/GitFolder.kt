// Stands in for the repository access of the host's review engine and code index (part of the
// review engine and code index stand-ins): reads a git folder with JGit at a commit or in the
// working tree, and lists and diffs what changed between two of them.
package app.review.standin

import app.review.ApiException
import com.altatix.client.response.LineEditResponse
import java.nio.file.Files
import java.nio.file.Path
import org.eclipse.jgit.diff.ContentSource
import org.eclipse.jgit.diff.DiffEntry
import org.eclipse.jgit.diff.DiffFormatter
import org.eclipse.jgit.diff.HistogramDiff
import org.eclipse.jgit.diff.RawText
import org.eclipse.jgit.diff.RawTextComparator
import org.eclipse.jgit.diff.RenameDetector
import org.eclipse.jgit.lib.Constants
import org.eclipse.jgit.lib.NullProgressMonitor
import org.eclipse.jgit.lib.ObjectId
import org.eclipse.jgit.lib.ObjectReader
import org.eclipse.jgit.lib.Repository
import org.eclipse.jgit.revwalk.RevCommit
import org.eclipse.jgit.revwalk.RevWalk
import org.eclipse.jgit.storage.file.FileRepositoryBuilder
import org.eclipse.jgit.treewalk.AbstractTreeIterator
import org.eclipse.jgit.treewalk.CanonicalTreeParser
import org.eclipse.jgit.treewalk.EmptyTreeIterator
import org.eclipse.jgit.treewalk.FileTreeIterator
import org.eclipse.jgit.treewalk.TreeWalk
import org.eclipse.jgit.treewalk.filter.AndTreeFilter
import org.eclipse.jgit.treewalk.filter.NotIgnoredFilter
import org.eclipse.jgit.treewalk.filter.PathFilter
import org.eclipse.jgit.treewalk.filter.TreeFilter
import org.eclipse.jgit.util.io.DisabledOutputStream

/** The working tree, as a revision name. */
internal const val WORKTREE = "WORKTREE"

/**
 * The git repository that holds [folder]. Paths given and returned are relative to [folder]; the
 * repository's own paths carry [prefix] in front (`""` when [folder] is the worktree root).
 */
internal class GitFolder private constructor(
    val folder: Path,
    val repository: Repository,
    val prefix: String,
) : AutoCloseable {

    /** One side of a range: a commit, or the working tree when [commit] is null and [worktree] is set. */
    class Side(val name: String, val commit: RevCommit?, val worktree: Boolean)

    /** A changed file between two sides, with both texts (null where absent or binary) and the line edits. */
    class Change(
        val path: String,
        val oldPath: String?,
        val status: String,
        val baseText: String?,
        val headText: String?,
        val edits: List<LineEditResponse>,
    )

    /** Resolves [name] (anything git resolves, or [WORKTREE]). An unborn `HEAD` is an empty side. */
    fun side(name: String): Side {
        if (name == WORKTREE) return Side(name, null, worktree = true)
        val id = runCatching { repository.resolve("$name^{commit}") }.getOrNull()
        if (id == null) {
            if (name == Constants.HEAD && repository.resolve(Constants.HEAD) == null) return Side(name, null, worktree = false)
            throw ApiException("RANGE_INVALID", "$name is not a commit in this repository.")
        }
        return RevWalk(repository).use { Side(name, it.parseCommit(id), worktree = false) }
    }

    /** The files that differ between [base] and [head], renames detected, each with its texts and edits. */
    fun changes(base: Side, head: Side): List<Change> {
        val entries = repository.newObjectReader().use { reader ->
            val scanned = DiffFormatter(DisabledOutputStream.INSTANCE).use { formatter ->
                formatter.setRepository(repository)
                formatter.pathFilter = filterFor(head.worktree || base.worktree, index = if (head.worktree) 1 else 0)
                formatter.scan(iterator(base), iterator(head))
            }
            // Renames are found here rather than by the formatter, so that a working-tree side is
            // read from disk: its new files are not in the object database.
            RenameDetector(repository).apply { addAll(scanned) }
                .compute(ContentSource.Pair(contentSource(base, reader), contentSource(head, reader)), NullProgressMonitor.INSTANCE)
        }
        return entries.mapNotNull { entry ->
            val path = local(if (entry.changeType == DiffEntry.ChangeType.DELETE) entry.oldPath else entry.newPath)
                ?: return@mapNotNull null
            val oldPath = when (entry.changeType) {
                DiffEntry.ChangeType.RENAME, DiffEntry.ChangeType.COPY -> local(entry.oldPath)
                else -> null
            }
            val status = when (entry.changeType) {
                DiffEntry.ChangeType.ADD, DiffEntry.ChangeType.COPY -> "added"
                DiffEntry.ChangeType.DELETE -> "deleted"
                DiffEntry.ChangeType.RENAME -> "renamed"
                else -> "modified"
            }
            val baseBytes = if (status == "added") null else read(base, oldPath ?: path)
            val headBytes = if (status == "deleted") null else read(head, path)
            diff(path, oldPath, status, baseBytes, headBytes)
        }.sortedBy { it.path }
    }

    /** One file's texts and edits between [base] and [head]; a side without the file is null. */
    fun change(base: Side, head: Side, path: String, oldPath: String?): Change {
        val baseBytes = read(base, oldPath ?: path)
        val headBytes = read(head, path)
        val status = when {
            baseBytes == null -> "added"
            headBytes == null -> "deleted"
            oldPath != null && oldPath != path -> "renamed"
            else -> "modified"
        }
        return diff(path, oldPath, status, baseBytes, headBytes)
    }

    /** The bytes of [path] on [side], or null when the file is not there. */
    fun read(side: Side, path: String): ByteArray? {
        if (side.worktree) {
            val file = folder.resolve(path)
            return if (Files.isRegularFile(file)) Files.readAllBytes(file) else null
        }
        val commit = side.commit ?: return null
        return TreeWalk.forPath(repository, prefix + path, commit.tree)?.use { walk ->
            repository.open(walk.getObjectId(0)).bytes
        }
    }

    /** Every file on [side] (tracked and, in the working tree, untracked but not ignored). */
    fun files(side: Side): List<String> {
        val found = mutableListOf<String>()
        TreeWalk(repository).use { walk ->
            walk.addTree(iterator(side))
            walk.isRecursive = true
            walk.filter = filterFor(side.worktree, index = 0)
            while (walk.next()) local(walk.pathString)?.let(found::add)
        }
        return found.sorted()
    }

    /** The text of [bytes], or null when they are missing or binary. */
    fun text(bytes: ByteArray?): String? =
        bytes?.takeUnless { RawText.isBinary(it) }?.toString(Charsets.UTF_8)

    private fun diff(path: String, oldPath: String?, status: String, baseBytes: ByteArray?, headBytes: ByteArray?): Change {
        val baseText = text(baseBytes)
        val headText = text(headBytes)
        // A binary side has no text and so no line edits.
        val binary = (baseBytes != null && baseText == null) || (headBytes != null && headText == null)
        val edits = if (binary) {
            emptyList()
        } else {
            HistogramDiff().diff(
                RawTextComparator.DEFAULT,
                RawText(baseBytes ?: ByteArray(0)),
                RawText(headBytes ?: ByteArray(0)),
            ).map { edit ->
                LineEditResponse(
                    baseStart = edit.beginA + 1,
                    baseLines = edit.endA - edit.beginA,
                    headStart = edit.beginB + 1,
                    headLines = edit.endB - edit.beginB,
                )
            }
        }
        return Change(path, oldPath, status, baseText, headText, edits)
    }

    private fun contentSource(side: Side, reader: ObjectReader): ContentSource =
        if (side.worktree) ContentSource.create(FileTreeIterator(repository)) else ContentSource.create(reader)

    private fun iterator(side: Side): AbstractTreeIterator = when {
        side.worktree -> FileTreeIterator(repository)
        side.commit == null -> EmptyTreeIterator()
        else -> repository.newObjectReader().use { reader -> CanonicalTreeParser(null, reader, side.commit.tree) }
    }

    /** Limits a walk to [folder], and leaves ignored files out when a side is the working tree. */
    private fun filterFor(worktree: Boolean, index: Int): TreeFilter {
        val filters = buildList {
            if (prefix.isNotEmpty()) add(PathFilter.create(prefix.removeSuffix("/")))
            if (worktree) add(NotIgnoredFilter(index))
        }
        return when (filters.size) {
            0 -> TreeFilter.ALL
            1 -> filters.single()
            else -> AndTreeFilter.create(filters)
        }
    }

    private fun local(repoPath: String): String? =
        if (repoPath.startsWith(prefix)) repoPath.removePrefix(prefix) else null

    override fun close() = repository.close()

    companion object {
        /** The repository that holds [folder], or null when it is in none or in a bare one. */
        fun open(folder: Path): GitFolder? {
            val real = runCatching { folder.toRealPath() }.getOrNull() ?: return null
            val builder = FileRepositoryBuilder().findGitDir(real.toFile())
            if (builder.gitDir == null) return null
            val repository = runCatching { builder.setMustExist(true).build() }.getOrNull() ?: return null
            if (repository.isBare) {
                repository.close()
                return null
            }
            val inside = repository.workTree.toPath().toRealPath().relativize(real).joinToString("/")
            return GitFolder(real, repository, if (inside.isEmpty()) "" else "$inside/")
        }

        /** The short name of [id]: its first 8 hex digits. */
        fun short(id: ObjectId): String = id.name.take(8)
    }
}
