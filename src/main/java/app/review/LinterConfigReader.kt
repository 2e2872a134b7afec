/*
 * Resolves paths against a request's repoPath and reads them. readerFor wraps this as a
 * path-to-text function of the shape LinterDiscovery.discover takes.
 */
package app.review

import java.nio.file.Files

/** Reads the linter configuration files of a request's folder. */
object LinterConfigReader {
    /** The text of [configFile] (relative to the folder), or null when it cannot be read. */
    fun configText(request: AnalysisRequest, configFile: String): String? {
        val file = request.repoPath?.resolve(configFile) ?: return null
        // runCatching turns any read failure, such as a missing file or invalid UTF-8, into null.
        return runCatching { Files.readString(file) }.getOrNull()
    }

    /** A reader of the folder's files by relative path, for linter discovery. */
    fun readerFor(request: AnalysisRequest): (String) -> String? = { path -> configText(request, path) }
}
