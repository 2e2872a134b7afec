package com.altatix.codereview.context

/**
 * The symbols a change touched, together with the context sections gathered about them.
 */
data class ChangeContext(
    val symbols: List<ChangedSymbol> = emptyList(),
    val sections: List<ContextSection> = emptyList(),
    /** Elapsed time, in milliseconds. */
    val millis: Long = 0L,
) {
    /**
     * Packs the sections, in their given order, into roughly [budget] characters.
     *
     * Each section keeps as many of its leading lines as still fit in what is left of the budget.
     * Sections that do not fit at all, and lines cut from the end of a section, are listed in a
     * closing note.
     */
    fun render(budget: Int): String {
        if (sections.isEmpty()) return ""
        return buildString {
            val omitted = mutableListOf<String>()
            for (section in sections) {
                val lines = section.text.trimEnd().lines()
                val header = "### ${section.title}"
                // length is what is already written; the 2 pays for the blank-line separator. Each
                // line below pays one extra for the newline before it. E.g. budget 100, 40
                // written, 10-char header: room 48.
                val room = budget - length - header.length - 2
                val kept = buildList {
                    var used = room
                    for (line in lines) {
                        val cost = line.length + 1
                        // Stops at the first line that does not fit, so only a leading run is
                        // kept, even if shorter lines follow.
                        if (cost > used) break
                        add(line)
                        used -= cost
                    }
                }
                if (kept.isEmpty()) {
                    // Nothing of this one fits — call it out rather than just leaving it out.
                    omitted += "${section.title} (${lines.size} lines)"
                    continue
                }
                if (isNotEmpty()) append("\n\n")
                append(header).append('\n').append(kept.joinToString("\n"))
                if (kept.size < lines.size) {
                    omitted += "the last ${lines.size - kept.size} of the ${lines.size} lines of ${section.title}"
                }
            }
            if (omitted.isNotEmpty()) {
                if (isNotEmpty()) append("\n\n")
                // The closing note is not counted against the budget.
                val substituted = if (isEmpty()) "" else " What is listed above is not all there is."
                append("Not shown, to keep the prompt small: ${omitted.joinToString("; ")}.$substituted")
            }
        }
    }

    companion object {
        val EMPTY = ChangeContext()
    }
}
