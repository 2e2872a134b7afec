package app.review

/**
 * Breaks streamed text into lines as it arrives. A line is released at each newline, or once the
 * buffer passes the column limit, in which case it is broken after the last space or comma in the
 * second half of the limit.
 */
class LineWrapper(private val onLine: (String) -> Unit) {
    private val buffer = StringBuilder()

    /** Appends a chunk and emits every line it completes. */
    fun write(chunk: String) {
        buffer.append(chunk)
        // Newlines are drained before any width break is tried.
        while (true) {
            val newline = buffer.indexOf("\n")
            if (newline >= 0) {
                emitLine(buffer.substring(0, newline))
                buffer.delete(0, newline + 1)
                continue
            }
            if (buffer.length <= MAX_COLUMNS) break
            val cut = findBreak(buffer)
            emitLine(buffer.substring(0, cut))
            buffer.delete(0, cut)
        }
    }

    /** Flush any buffered text as a final line. */
    fun flush() {
        if (buffer.isNotEmpty()) emitLine(buffer.toString())
        buffer.setLength(0)
    }

    private fun emitLine(line: String) {
        // Blank lines are dropped and trailing whitespace is trimmed.
        if (line.isNotBlank()) onLine(line.trimEnd())
    }

    private fun findBreak(text: CharSequence): Int {
        // Looks from column 240 back to 120 for a space or comma and cuts just after it, keeping
        // the separator on the first line. Example: if the last one is at index 199, the first 200
        // characters go out. With none, the cut is a hard one at 240.
        for (i in MAX_COLUMNS downTo MAX_COLUMNS / 2) {
            if (text[i - 1] == ' ' || text[i - 1] == ',') return i
        }
        return MAX_COLUMNS
    }

    private companion object {
        // Longest line kept before a break is forced.
        const val MAX_COLUMNS = 240
    }
}
