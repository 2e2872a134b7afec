package app.review

import com.altatix.codereview.diff.Hunk

/**
 * Hunks refer to baseLines and headLines by 1-based line number.
 */
class ChangedFile(
    val path: String,
    val oldPath: String,
    val baseLines: List<String>,
    val headLines: List<String>,
    val hunks: List<Hunk>,
    val diffText: String?,
)
