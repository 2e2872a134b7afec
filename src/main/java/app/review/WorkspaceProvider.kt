package app.review

import java.nio.file.Path

/**
 * The open folder, as the host supplies it. [Workspace] adds the code index over the same folder.
 */
interface WorkspaceProvider {
    /** The open folder, or `null` when no folder is open. */
    val path: Path?

    /** The same folder as [path]. */
    fun path(): Path? = path

    /** The same folder as [path]. */
    fun currentPath(): Path? = path
}
