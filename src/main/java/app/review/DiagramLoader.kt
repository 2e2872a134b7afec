/*
 * Reads source files and refs for diagrams from the open folder. loadByExtension reads
 * working-tree files through the file snapshot, or resolves a ref in the folder's first scope part
 * and walks that commit's tree. loadInfo lists branch and remote refs. Both use withRepository,
 * which finds the enclosing git repository and gives the folder's path inside the worktree as a
 * prefix for filtering and relativizing tree paths. A missing root, repository or ref yields an
 * empty result.
 */
package app.review

import java.nio.file.Files
import java.nio.file.Path
import org.eclipse.jgit.lib.Constants
import org.eclipse.jgit.lib.ObjectId
import org.eclipse.jgit.lib.Repository
import org.eclipse.jgit.revwalk.RevWalk
import org.eclipse.jgit.storage.file.FileRepositoryBuilder
import org.eclipse.jgit.treewalk.TreeWalk

/**
 * Reads what the diagrams are drawn from, in the open folder's repository (the first part of its
 * scope): the files of one extension at a commit or in the working tree, and the branch and
 * remote refs.
 */
class DiagramLoader(
    private val opener: GitOpener,
    private val rootProvider: () -> Path?,
    private val fileSnapshot: () -> List<String>,
    private val scopeFinder: GitScopeFinder,
) {
    class Info(val refs: List<Ref>)

    /** A branch (`main`) or remote ref (`origin/main`) and the commit it points at. */
    class Ref(val name: String, val sha: String, val kind: String)

    /**
     * Every file whose name ends with [ext], path to text, paths relative to the open folder. [ref]
     * is a commit (or any name git resolves) or `WORKTREE` for the files on disk.
     */
    fun loadByExtension(ref: String, ext: String): Map<String, String> {
        val root = rootProvider() ?: return emptyMap()
        /**
         * WORKTREE reads current disk contents; a file that cannot be read is skipped rather than
         * failing the whole load.
         */
        if (ref == "WORKTREE") {
            return fileSnapshot()
                .filter { it.endsWith(ext, ignoreCase = true) }
                .mapNotNull { path -> runCatching { path to Files.readString(root.resolve(path)) }.getOrNull() }
                .toMap()
        }
        /**
         * With no parts the open folder itself is used, as dir "".
         */
        val dir = scopeFinder.partDirs(root).firstOrNull() ?: ""
        /**
         * The ref is resolved through the opener to a commit sha; an unresolvable ref gives an
         * empty map.
         */
        val sha = opener.openAt(root, dir)?.use { it.resolve(ref)?.sha } ?: return emptyMap()
        return withRepository(root.resolve(dir)) { repository, prefix ->
            val found = LinkedHashMap<String, String>()
            RevWalk(repository).use { walk ->
                TreeWalk(repository).use { tree ->
                    tree.addTree(walk.parseCommit(ObjectId.fromString(sha)).tree)
                    // Recursive so the walk visits files in subfolders instead of stopping at
                    // subtree entries.
                    tree.isRecursive = true
                    while (tree.next()) {
                        val path = tree.pathString
                        // Tree paths are relative to the repository root, so only those under the
                        // prefix are kept; e.g. prefix "app/" turns "app/docs/a.puml" into
                        // "docs/a.puml".
                        if (!path.startsWith(prefix) || !path.endsWith(ext, ignoreCase = true)) continue
                        // Blob bytes are read as UTF-8 whatever the file's actual encoding.
                        val text = String(repository.open(tree.getObjectId(0)).bytes, Charsets.UTF_8)
                        // Paths are given relative to the open folder, the part's directory first.
                        val local = path.removePrefix(prefix)
                        // Example: dir "svc" and local "docs/a.puml" give the key
                        // "svc/docs/a.puml".
                        found[if (dir.isEmpty()) local else "$dir/$local"] = text
                    }
                }
            }
            found
        } ?: emptyMap()
    }

    /** The local branches and remote-tracking refs of the open folder's repository. */
    fun loadInfo(): Info {
        val root = rootProvider() ?: return Info(emptyList())
        val refs = withRepository(root) { repository, _ ->
            repository.refDatabase.refs.mapNotNull { ref ->
                val id = (repository.refDatabase.peel(ref).peeledObjectId ?: ref.objectId)?.name
                    ?: return@mapNotNull null
                when {
                    // Symbolic refs such as HEAD are skipped, so each branch is listed once under
                    // its own name.
                    ref.isSymbolic -> null
                    ref.name.startsWith(Constants.R_HEADS) -> Ref(ref.name.removePrefix(Constants.R_HEADS), id, "branch")
                    ref.name.startsWith(Constants.R_REMOTES) -> Ref(ref.name.removePrefix(Constants.R_REMOTES), id, "remote")
                    else -> null
                }
            }
        }
        return Info(refs.orEmpty())
    }

    /**
     * Runs [block] on the repository that holds [folder], with the folder's path inside the
     * worktree as a prefix (`""` at the worktree root, else ending in `/`). Null when there is none.
     */
    private fun <T> withRepository(folder: Path, block: (Repository, String) -> T): T? {
        // The real path is needed so relativize below compares it with the worktree's real path.
        val real = runCatching { folder.toRealPath() }.getOrNull() ?: return null
        val builder = FileRepositoryBuilder().findGitDir(real.toFile())
        // findGitDir searches from the folder upward; when no git directory is found there is no
        // repository.
        if (builder.gitDir == null) return null
        return runCatching {
            builder.setMustExist(true).build().use { repository ->
                val inside = if (repository.isBare) "" else repository.workTree.toPath().toRealPath().relativize(real).joinToString("/")
                block(repository, if (inside.isEmpty()) "" else "$inside/")
            }
        }.getOrNull()
    }
}
