package app.review

/**
 * Derives the changed-line set the static analysis needs from an already-built [ChangedFile]:
 * the lines its hunks touch on the *head* side.
 */
object ChangedLinesMapper {
    fun toChangedLines(file: ChangedFile): ChangedLines {
        val headLines = file.hunks
            .flatMap { hunk -> hunk.edits.flatMap { edit -> edit.headStart until (edit.headStart + edit.headLines) } }
            .toSet()
        return ChangedLines(path = file.path, source = file.headLines, headLines = headLines)
    }
}
