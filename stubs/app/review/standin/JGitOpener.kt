// Stands in for the host's app.review.GitOpener: opens the repositories of the open folder with
// JGit to resolve refs and read HEAD.
package app.review.standin

import app.review.GitOpener
import java.nio.file.Path
import org.eclipse.jgit.lib.Constants
import org.eclipse.jgit.lib.Repository
import org.eclipse.jgit.storage.file.FileRepositoryBuilder

class JGitOpener : GitOpener {
    override fun openAt(root: Path, sourceDir: String): GitOpener.Handle? {
        val repository = open(if (sourceDir.isEmpty()) root else root.resolve(sourceDir)) ?: return null
        return object : GitOpener.Handle {
            override fun resolve(ref: String): GitOpener.ResolvedRef? =
                runCatching { repository.resolve("$ref^{commit}") }.getOrNull()?.let { GitOpener.ResolvedRef(ref, it.name) }

            override fun close() = repository.close()
        }
    }

    override fun openReader(path: Path): GitOpener.Reader? {
        val repository = open(path) ?: return null
        return object : GitOpener.Reader {
            override fun head(): String? = runCatching { repository.resolve(Constants.HEAD)?.name }.getOrNull()

            override fun close() = repository.close()
        }
    }

    /** The repository holding [folder], found by walking up from it; null when there is none. */
    private fun open(folder: Path): Repository? {
        val builder = FileRepositoryBuilder().findGitDir(folder.toAbsolutePath().toFile())
        if (builder.gitDir == null) return null
        return runCatching { builder.setMustExist(true).build() }.getOrNull()
    }
}
