/*
 * Turns line edits into hunks that carry a few lines of context and renders those hunks as
 * numbered text. buildHunks visits the edits in head order, widens each by `context` lines on both
 * sides within the file bounds, and merges it into the previous hunk when their head ranges touch.
 * covers tests whether a line range overlaps any hunk. renderHunks joins the output of renderHunk
 * for each hunk, and renderHunk walks a base cursor and a head cursor together through one hunk.
 */
package app.review

import com.altatix.client.response.LineEditResponse
import com.altatix.codereview.diff.Hunk

/**
 * Groups line edits into hunks with surrounding context lines and renders them as text.
 */
object DiffHunks {
    fun buildHunks(edits: List<LineEditResponse>, baseLineCount: Int, headLineCount: Int, context: Int = 3): List<Hunk> {
        val hunks = mutableListOf<Hunk>()
        // Sorting by head start lets each edit be compared only with the last hunk when deciding
        // whether to merge.
        for (edit in edits.sortedBy(LineEditResponse::headStart)) {
            val baseFrom = maxOf(1, edit.baseStart - context)
            val baseTo = minOf(baseLineCount, edit.baseStart + edit.baseLines - 1 + context)
            val headFrom = maxOf(1, edit.headStart - context)
            val headTo = minOf(headLineCount, edit.headStart + edit.headLines - 1 + context)
            val last = hunks.lastOrNull()
            // Only the head range decides whether to merge, and `+ 1` also merges ranges that are
            // merely adjacent; the merged base and head ends take the larger of the two values.
            if (last != null && headFrom <= last.headTo + 1) {
                hunks[hunks.size - 1] = last.copy(
                    baseTo = maxOf(last.baseTo, baseTo),
                    headTo = maxOf(last.headTo, headTo),
                    edits = last.edits + edit,
                )
            } else {
                hunks.add(Hunk(baseFrom, baseTo, headFrom, headTo, listOf(edit)))
            }
        }
        return hunks
    }

    /** True when the lines `[start, end ?: start]` overlap one of the hunks on the given side (`"base"` or head). */
    fun covers(hunks: List<Hunk>, side: String, start: Int, end: Int?): Boolean {
        // A null end means a single line.
        val to = end ?: start
        return hunks.any {
            if (side == "base") to >= it.baseFrom && start <= it.baseTo
            else to >= it.headFrom && start <= it.headTo
        }
    }

    fun renderHunks(hunks: List<Hunk>, baseLines: List<String>, headLines: List<String>, maxChars: Int): String {
        val out = StringBuilder()
        for ((index, hunk) in hunks.withIndex()) {
            for (line in renderHunk(index, hunk, baseLines, headLines)) out.appendLine(line)
            // The limit is checked after a whole hunk has been appended, so the first hunk always
            // appears and the text can run past maxChars by one hunk.
            if (out.length > maxChars) {
                out.appendLine("… (cut)")
                break
            }
        }
        return out.toString()
    }

    fun renderHunk(index: Int, hunk: Hunk, baseLines: List<String>, headLines: List<String>): List<String> = buildList {
        add("@@ hunk ${index + 1} · base ${hunk.baseFrom}-${hunk.baseTo} → head ${hunk.headFrom}-${hunk.headTo} @@")
        var b = hunk.baseFrom
        var h = hunk.headFrom
        // Emits unchanged lines (taken from the head side) until the given base line.
        fun copyUnchangedTo(baseUntil: Int) {
            // Unchanged lines are printed from the head side at cursor h, and both cursors advance
            // together; the loop stops at baseTo.
            while (b < baseUntil && b <= hunk.baseTo) {
                add("  h$h ${headLines.getOrElse(h - 1) { "" }}")
                b++
                h++
            }
        }
        for (edit in hunk.edits) {
            copyUnchangedTo(edit.baseStart)
            repeat(edit.baseLines) { i -> add("- b${edit.baseStart + i} ${baseLines.getOrElse(edit.baseStart + i - 1) { "" }}") }
            repeat(edit.headLines) { i -> add("+ h${edit.headStart + i} ${headLines.getOrElse(edit.headStart + i - 1) { "" }}") }
            // After an edit, both cursors jump past the lines it removed and added.
            b = edit.baseStart + edit.baseLines
            h = edit.headStart + edit.headLines
        }
        // Emits the trailing context up to and including baseTo.
        copyUnchangedTo(hunk.baseTo + 1)
    }

}
