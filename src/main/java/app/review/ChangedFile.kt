package app.review

import com.altatix.codereview.diff.Hunk

/**
 * Hunks refer to baseLines and headLines by 1-based line number. [status] is the file's change
 * status (`added`, `modified`, `deleted`, `renamed`) and [previousPath] its path before a rename.
 */
class ChangedFile(
    val path: String,
    val status: String,
    val baseLines: List<String>,
    val headLines: List<String>,
    val hunks: List<Hunk>,
    val previousPath: String?,
) {
    /** The same lines as [baseLines]. */
    val baseText: List<String> get() = baseLines

    /** The same lines as [headLines]. */
    val headText: List<String> get() = headLines
}
