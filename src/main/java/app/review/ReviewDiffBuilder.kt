package app.review

import com.altatix.client.response.LineEditResponse
import com.altatix.client.response.ReviewDiffResponse
import com.altatix.codereview.diff.Hunk

/**
 * Helpers for diff rendering; see [diffStats] / [filterLines] / [countLines].
 */
object ReviewDiffBuilder {

    /**
     * Builds the diff for one response from its base and head texts plus the edits. Returns the
     * trimmed response (both texts kept only inside the hunks; [ReviewDiffResponse.edits] cleared)
     * alongside the changed-line count.
     */
    fun diffStats(
        response: ReviewDiffResponse,
        contextLines: Int = 3,
    ): DiffStats {
        // Counts drop one trailing newline: "a\nb\n" has 2 lines, and "" or null has 0.
        val baseCount = countLines(response.base)
        val headCount = countLines(response.head)
        val hunks = DiffHunks.buildHunks(response.edits, baseCount, headCount, contextLines)
        val baseTrimmed = filterLines(response.base, hunks.map { it.baseFrom..it.baseTo })
        val headTrimmed = filterLines(response.head, hunks.map { it.headFrom..it.headTo })
        // Edits are cleared here, but the changed-line count below still reads the untrimmed
        // response.edits.
        val trimmed = response.copy(base = baseTrimmed, head = headTrimmed, edits = emptyList())
        return DiffStats(trimmed, countChangedLines(hunks, response.edits))
    }

    /**
     * Keeps only lines whose 1-based `index + 1` falls in any of [ranges]; every other line becomes
     * an empty string. Returns `null` when [text] is `null`.
     */
    fun filterLines(
        text: String?,
        ranges: List<IntRange>,
    ): String? {
        if (text == null) return null
        // Blanked lines keep their place, so line numbers still match the full text; e.g. ranges
        // [2..3] over "a\nb\nc\nd" give "\nb\nc\n".
        val lines = text.split("\n").mapIndexed { index, line ->
            val inRange = ranges.any { (index + 1) in it }
            if (inRange) line else ""
        }
        return lines.joinToString("\n")
    }

    /** The line count after dropping one trailing newline; `null`/empty has no lines. */
    fun countLines(text: String?): Int = if (text.isNullOrEmpty()) 0 else text.removeSuffix("\n").split("\n").size

    private fun countChangedLines(
        hunks: List<Hunk>,
        edits: List<LineEditResponse>,
    ): Int =
        hunks.sumOf { maxOf(0, it.headTo - it.headFrom + 1) } +
            edits.sumOf { it.baseLines }

    /** @property changedLines lines in the hunks' head ranges plus the edits' base lines. */
    class DiffStats(
        val diff: ReviewDiffResponse,
        val changedLines: Int,
    )
}
