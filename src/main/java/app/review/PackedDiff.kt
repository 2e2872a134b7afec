package app.review

/**
 * Plain holder; nothing checks the notes or hunk counts against the text.
 */
class PackedDiff(val text: String, val notes: List<String>, val hunkCounts: Map<String, Int>)
