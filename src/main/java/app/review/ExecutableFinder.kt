/*
 * Returns the first regular, executable file with the given name, looking in the PATH directories
 * in order and then in fixed install directories, or null when none matches.
 */
package app.review

import java.io.File
import java.nio.file.Files
import java.nio.file.Path

/** Locates an executable on `PATH`, then in common install directories. */
object ExecutableFinder {
    fun findExecutable(name: String): Path? {
        val home = System.getProperty("user.home")
        val envPath = System.getenv("PATH")

        return buildList {
            envPath
                ?.split(File.pathSeparatorChar)
                ?.filter { it.isNotBlank() }
                ?.let(::addAll)
            // These are searched after PATH, so a PATH entry wins, and when PATH is unset only
            // these are tried.
            addAll(listOf("/opt/homebrew/bin", "/usr/local/bin", "/usr/bin", "$home/.local/bin", "$home/bin"))
        }
            .asSequence()
            .map { directory -> Path.of(directory, name) }
            .firstOrNull { candidate -> Files.isRegularFile(candidate) && Files.isExecutable(candidate) }
    }
}
