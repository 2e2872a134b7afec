package app.review

import com.altatix.git.scope.GitScope
import java.nio.file.Path

/**
 * Finds the git repositories an open folder covers, as the parts of its [GitScope]: the repository
 * the folder lies in, or else the repositories directly below it.
 */
class GitScopeFinder {
    /** The scope of [root], or `null` when no repository covers it. */
    fun find(root: Path): GitScope? = GitScope.of(root)

    /** The directories of [root]'s scope parts relative to it, in scope order; empty when it has none. */
    fun partDirs(root: Path): List<String> = find(root)?.parts?.map { it.dir }.orEmpty()
}
