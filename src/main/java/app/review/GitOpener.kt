/*
 * Declares how the host opens git repositories. openAt gives a Handle that resolves refs to a name
 * and sha pair, and openReader gives a Reader for HEAD. Both may return null, and both results are
 * AutoCloseable.
 */
package app.review

import java.nio.file.Path

/** Opens git repositories for reading, as the host allows. */
interface GitOpener {
    /** The repository of the scope part at [sourceDir] under [root] (`""` for [root] itself). */
    fun openAt(root: Path, sourceDir: String): Handle?

    /** A reader of the repository that holds [path]. */
    fun openReader(path: Path): Reader?

    interface Handle : AutoCloseable {
        /** The commit a ref (branch, remote ref, tag or sha) names, or `null` when it names none. */
        fun resolve(ref: String): ResolvedRef?
    }

    class ResolvedRef(val name: String, val sha: String)

    interface Reader : AutoCloseable {
        /** The commit id HEAD points at, or `null` for a repository without commits. */
        fun head(): String?
    }
}
