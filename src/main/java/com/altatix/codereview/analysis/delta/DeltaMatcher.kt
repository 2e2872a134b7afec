package com.altatix.codereview.analysis.delta

import com.altatix.client.response.LineEditResponse
import com.altatix.staticanalysis.AnalyzerFinding
import kotlin.math.abs

/**
 * Matches analyzer findings between two versions of a file.
 *
 * Algorithm (first match wins):
 *  1. **Identity** — group findings by `(analyzer, rule, normalizedLineText)`.
 *     Same normalized line on each side → match. Survives line-shift cases where
 *     inserts/deletes move the line numbers but the flagged code is unchanged.
 *  2. **Anchor** — for leftovers, use the line edits (baseStart → headStart,
 *     baseLines, headLines) to map BASE positions to HEAD. Within the changed
 *     HEAD range, match on `(analyzer, rule)` and pick the closest line.
 */
object DeltaMatcher {

    fun computeDelta(
        firstFindings: List<AnalyzerFinding>,
        secondFindings: List<AnalyzerFinding>,
        firstLines: List<String>,
        secondLines: List<String>,
        edits: List<LineEditResponse>,
    ): FilePairDelta {
        // Sorting by line keeps each identity queue in line order, so duplicate identical lines
        // pair top to bottom.
        val first = firstFindings.sortedBy { it.line }
        val second = secondFindings.sortedBy { it.line }
        val firstMatched = BooleanArray(first.size)
        val secondMatched = BooleanArray(second.size)

        // Step 1: identity match. Queue second-side indices by identity.
        val secondByIdentity = HashMap<Identity, ArrayDeque<Int>>()
        for ((index, finding) in second.withIndex()) {
            val identity = finding.toIdentity(secondLines)
            secondByIdentity.getOrPut(identity) { ArrayDeque() }.addLast(index)
        }
        for ((firstIdx, finding) in first.withIndex()) {
            val identity = finding.toIdentity(firstLines)
            val candidates = secondByIdentity[identity] ?: continue
            // Each second finding is used once; surplus duplicates on either side fall through to
            // the anchor step.
            val secondIdx = candidates.removeFirstOrNull() ?: continue
            firstMatched[firstIdx] = true
            secondMatched[secondIdx] = true
        }

        // Step 2: anchor-based match for leftovers. Map BASE line → HEAD line via the edits.
        val sortedEdits = edits.filter { it.baseLines > 0 && it.headLines > 0 }
            .sortedBy { it.baseStart }
        for ((firstIdx, finding) in first.withIndex()) {
            if (firstMatched[firstIdx]) continue
            // Edits with an empty side were filtered out, since they leave no BASE range to search
            // or no HEAD range to land in.
            val edit = sortedEdits.findEditForLine(finding.line) ?: continue
            val headStart = edit.headStart
            val headEnd = headStart + edit.headLines
            // Same offset into the edit: baseStart 10, headStart 12 and a finding at 13 give
            // target 15.
            val targetHead = headStart + (finding.line - edit.baseStart)
            // Only unmatched findings with the same analyzer and rule inside the edited HEAD range
            // qualify; equal distances go to the lower line.
            val candidate = second.indices
                .filter { idx ->
                    !secondMatched[idx] &&
                        second[idx].analyzer == finding.analyzer &&
                        second[idx].rule == finding.rule &&
                        second[idx].line in headStart until headEnd
                }
                .minWithOrNull(compareBy({ abs(second[it].line - targetHead) }, { second[it].line }))
            if (candidate != null) {
                firstMatched[firstIdx] = true
                secondMatched[candidate] = true
            }
        }

        // Step 3: split into unmatched first, unmatched second, and matched second
        // inside / outside the changed HEAD lines.
        val changedHead = edits.flatMap { edit ->
            edit.headStart until edit.headStart + edit.headLines
        }.toHashSet()
        val fixed = first.filterIndexed { i, _ -> !firstMatched[i] }
        val introduced = second.filterIndexed { i, _ -> !secondMatched[i] }
        val matchedSecond = second.filterIndexed { i, _ -> secondMatched[i] }
        // Changed lines come from every edit, pure inserts included; a pure deletion adds none.
        val stillThere = matchedSecond.filter { it.line in changedHead }
        val elsewhere = matchedSecond.filter { it.line !in changedHead }

        return FilePairDelta(
            fixed,
            introduced,
            stillThere,
            elsewhere,
        )
    }

    /**
     * Binary search over edits sorted by `baseStart` for the one whose BASE
     * range contains [line].
     */
    private fun List<LineEditResponse>.findEditForLine(line: Int): LineEditResponse? {
        // Assumes BASE ranges are disjoint, so at most one range can contain the line.
        var lo = 0
        var hi = size - 1
        while (lo <= hi) {
            val mid = (lo + hi) ushr 1
            val r = this[mid]
            if (line < r.baseStart) {
                hi = mid - 1
            } else if (line < r.baseStart + r.baseLines) {
                return r
            } else {
                lo = mid + 1
            }
        }
        return null
    }

    private data class Identity(val analyzer: String, val rule: String, val text: String)

    private fun AnalyzerFinding.toIdentity(lines: List<String>): Identity {
        /**
         * Finding lines are 1-based. A line outside the text yields empty text, so such findings
         * match on analyzer and rule alone.
         */
        val raw = lines.getOrElse(line - 1) { "" }
        /**
         * Whitespace is dropped so reindented or respaced code still matches: "a = b" and "a=b"
         * agree.
         */
        val normalized = raw.filterNot { it.isWhitespace() }
        return Identity(analyzer, rule, normalized)
    }
}
