package app.review

import com.altatix.ai.agent.ToolRead
import com.altatix.assistant.chat.ReviewThread
import com.altatix.client.response.CodeLocation
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The lines that may be anchored, per file and diff side (`base` is the old revision, `head` the
 * new one): the hunks shown to the reviewer, locations returned by read tools, locations of the
 * reviewed cases, and the lines of the given threads. A range without a side covers both sides.
 *
 * Thread-safe: ranges are kept in a copy-on-write list.
 */
internal class ReviewLineScope(
    private val fileIndex: Map<String, ChangedFile>,
) {
    /**
     * Copy-on-write lets covers iterate while another thread is adding ranges, at the cost of
     * copying the list on every add.
     */
    private val ranges = CopyOnWriteArrayList<LineRange>()

    /**
     * Both ends are inclusive, and a side-less range matches either side. The file must be the
     * changed file's own path, because that is the form every range is stored under.
     */
    fun covers(file: String, side: String, line: Int): Boolean =
        ranges.any { range ->
            range.file == file &&
                (range.side == null || range.side == side) &&
                line >= range.start &&
                line <= range.end
        }

    fun addToolOutputLocations(read: ToolRead) {
        for (output in read.outputs) {
            // Only outputs of kind "locations" holding a list count; any entry that is not a
            // CodeLocation is ignored.
            if (output.kind != "locations") continue
            val locations = output.value as? List<*> ?: continue
            for (value in locations) {
                val location = value as? CodeLocation ?: continue
                // The reply does not say which revision the location came from, so the range is
                // open on both sides.
                addLocation(location)
            }
        }
    }

    private fun addLocation(location: CodeLocation) {
        addRange(location.file, side = null, startLine = location.startLine, endLine = location.endLine)
    }

    private fun addRange(file: String, side: String?, startLine: Int, endLine: Int) {
        // Anchor on the changed file's own path; a file that is not among the changed ones is skipped.
        val canonical = TestTargetResolver.findChangedFile(file, fileIndex)?.path ?: return
        ranges.add(
            LineRange(
                file = canonical,
                side = side,
                start = minOf(startLine, endLine),
                end = maxOf(startLine, endLine),
            ),
        )
    }

    private class LineRange(val file: String, val side: String?, val start: Int, val end: Int)

    companion object {
        fun from(
            fileIndex: Map<String, ChangedFile>,
            diff: PackedDiff,
            caseLocations: List<CaseWithLocations>,
            reviewedCaseIds: Set<String>,
            threads: List<ReviewThread>,
        ): ReviewLineScope {
            val scope = ReviewLineScope(fileIndex)

            for ((file, hunkCount) in diff.hunkCounts) {
                val changed = fileIndex[file] ?: continue
                // Only the first hunkCount hunks are anchorable, because those are the hunks the
                // prompt actually showed.
                for (hunk in changed.hunks.take(hunkCount)) {
                    scope.addRange(file, "base", hunk.baseFrom, hunk.baseTo)
                    scope.addRange(file, "head", hunk.headFrom, hunk.headTo)
                }
            }

            for (caseWithLocations in caseLocations) {
                // Locations of cases outside reviewedCaseIds are never anchorable.
                if (caseWithLocations.caseSummary.id !in reviewedCaseIds) continue
                for (location in caseWithLocations.locations) scope.addLocation(location)
            }

            for (thread in threads) {
                val file = thread.file ?: continue
                // A thread with only an end line anchors that single line; a thread with neither
                // line is skipped.
                val line = thread.startLine ?: thread.endLine ?: continue
                val rawSide = thread.side?.trim()?.lowercase()
                // " HEAD " becomes "head". Any value other than base or head becomes null, which
                // opens the range on both sides.
                val side = rawSide.takeIf { it == "base" || it == "head" }
                scope.addRange(file, side, line, thread.endLine ?: line)
            }

            return scope
        }
    }
}
