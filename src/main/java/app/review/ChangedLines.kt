package app.review

/**
 * One file as the static analysis sees it: its head-side [source] lines and the 1-based
 * [headLines] that the change touches.
 */
class ChangedLines(
    val path: String,
    val source: List<String>,
    val headLines: Set<Int>,
)
