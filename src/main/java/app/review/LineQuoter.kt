package app.review

/**
 * Quotes source lines, replacing lines longer than 2000 characters with a pointer to where they can be read.
 */
object LineQuoter {

    /** The line itself when at most 2000 characters long, otherwise a pointer to [location]. */
    fun quoteLongLine(lineText: String, location: String): String =
        if (lineText.length <= 2000) lineText
        else "(a ${lineText.length}-character line, not quoted; read it at $location)"
}
