/*
 * Marks each finding, QA case and requirement from a current run against a stored snapshot as
 * still there, new or fixed since, returning maps keyed by finding key or id with RunMark ids as
 * values. Findings are grouped per file, with previous findings of renamed files moved under their
 * current path. Files without a change entry are matched by counting analyzer, rule and line
 * triples, while changed files go through DeltaMatcher. Cases compare their hunk keys after
 * shifting them through the file's line edits, and requirements compare ids only.
 */
package com.altatix.codereview.analysis.delta

import com.altatix.client.response.DeltaFindingResponse
import com.altatix.client.response.LineEditResponse
import com.altatix.client.response.QaCaseResponse
import com.altatix.client.response.RequirementRunResponse
import com.altatix.codereview.store.RunSnapshot
import com.altatix.staticanalysis.AnalyzerFinding
import app.review.ChangedFile

object RunComparison {
    fun findingKey(response: DeltaFindingResponse): String =
        "${response.analyzer}/${response.rule}@${response.file}:${response.line}"

    /**
     * Every list defaults to empty, so an omitted category marks all of the snapshot's entries in
     * it as fixed since.
     */
    data class Current(
        val findings: List<DeltaFindingResponse> = emptyList(),
        val cases: List<QaCaseResponse> = emptyList(),
        val requirements: List<RequirementRunResponse> = emptyList(),
    )

    data class Marks(
        val findings: Map<String, String>,
        val cases: Map<String, String>,
        val requirements: Map<String, String>,
    )

    /**
     * Each category is marked on its own, and requirements ignore fileChanges.
     */
    fun compare(
        snapshot: RunSnapshot,
        current: Current,
        fileChanges: Map<String, ChangedFile>,
    ): Marks =
        Marks(
            findings = markFindings(snapshot.findings, current.findings, fileChanges),
            cases = markCases(snapshot.cases, current.cases, fileChanges),
            requirements = markRequirements(snapshot.requirements, current.requirements),
        )

    private fun markFindings(
        previous: List<DeltaFindingResponse>,
        current: List<DeltaFindingResponse>,
        fileChanges: Map<String, ChangedFile>,
    ): Map<String, String> {
        val marks = mutableMapOf<String, String>()
        /**
         * Keys are previousPath, or path when previousPath is null. Previous findings filed under that key
         * are grouped with the current path; other files keep their own name.
         */
        val pathInPrevious = fileChanges.values.associate { (it.previousPath ?: it.path) to it.path }
        /**
         * For a change with previousPath "old.kt" and path "new.kt", a prior finding in old.kt is
         * grouped under new.kt, but it keeps old.kt in its own finding key.
         */
        val previousByPath = previous.groupBy { pathInPrevious[it.file] ?: it.file }
        val currentByPath = current.groupBy { it.file }
        for (path in previousByPath.keys + currentByPath.keys) {
            val prevFindings = previousByPath[path] ?: emptyList()
            val currFindings = currentByPath[path] ?: emptyList()
            // The lookup uses the grouping path, so a file missing from fileChanges takes the
            // counting branch below.
            val change = fileChanges[path]
            if (change == null) {
                // No diff for this file: match findings by analyzer, rule and line only
                val remaining =
                    prevFindings.groupingBy { Triple(it.analyzer, it.rule, it.line) }.eachCount().toMutableMap()
                for (finding in currFindings) {
                    val key = Triple(finding.analyzer, finding.rule, finding.line)
                    val count = remaining[key] ?: 0
                    marks[findingKey(finding)] =
                        if (count > 0) RunMark.STILL_THERE.id else RunMark.NEW.id
                    if (count > 0) remaining[key] = count - 1
                }
                // Only the occurrences left over after the current loop are marked fixed, and they
                // are taken in list order.
                for (finding in prevFindings) {
                    val key = Triple(finding.analyzer, finding.rule, finding.line)
                    val count = remaining[key] ?: 0
                    if (count > 0) {
                        // A key a current finding already marked keeps that mark.
                        marks.putIfAbsent(findingKey(finding), RunMark.FIXED_SINCE.id)
                        remaining[key] = count - 1
                    }
                }
                continue
            }
            // The edits of all hunks are flattened into one list for the matcher.
            val delta =
                DeltaMatcher.computeDelta(
                    prevFindings.map { it.toAnalyzerFinding() },
                    currFindings.map { it.toAnalyzerFinding() },
                    change.baseLines,
                    change.headLines,
                    change.hunks.flatMap { it.edits },
                )
            // Findings the matcher reports elsewhere count as still there, just like exact
            // matches.
            for (finding in delta.stillThere + delta.elsewhere) {
                // first throws NoSuchElementException when no current finding shares the analyzer,
                // rule and line. Findings with equal triples all resolve to the first such
                // response.
                val response = currFindings.first { it.matches(finding) }
                marks[findingKey(response)] = RunMark.STILL_THERE.id
            }
            for (finding in delta.introduced) {
                val response = currFindings.first { it.matches(finding) }
                marks[findingKey(response)] = RunMark.NEW.id
            }
            for (finding in delta.fixed) {
                // Fixed findings are looked up among previous findings, so their key carries the
                // previous file name.
                val response = prevFindings.first { it.matches(finding) }
                marks[findingKey(response)] = RunMark.FIXED_SINCE.id
            }
        }
        return marks
    }

    private fun markCases(
        previous: List<QaCaseResponse>,
        current: List<QaCaseResponse>,
        fileChanges: Map<String, ChangedFile>,
    ): Map<String, String> {
        // With duplicate ids, associateBy keeps the last case.
        val previousById = previous.associateBy { it.id }
        val marks = mutableMapOf<String, String>()
        for (case in current) {
            val prior = previousById[case.id]
            // A prior hunk that starts or ends inside an edit remaps to null and never equals a
            // current key, so its case is marked NEW. Sets ignore hunk order and duplicates.
            val unchanged =
                prior != null &&
                    prior.hunks.map { it.remapKey(fileChanges) }.toSet() ==
                    case.hunks.toSet()
            marks[case.id] = if (unchanged) RunMark.STILL_THERE.id else RunMark.NEW.id
        }
        // Any previous id that no current case claimed is marked fixed since.
        for (case in previous) {
            if (case.id !in marks) marks[case.id] = RunMark.FIXED_SINCE.id
        }
        return marks
    }

    private fun markRequirements(
        previous: List<RequirementRunResponse>,
        current: List<RequirementRunResponse>,
    ): Map<String, String> {
        // Only ids are compared, so a requirement whose content changed still counts as still
        // there.
        val priorIds = previous.map { it.id }.toSet()
        val marks = mutableMapOf<String, String>()
        for (run in current) {
            marks[run.id] = if (run.id in priorIds) RunMark.STILL_THERE.id else RunMark.NEW.id
        }
        for (run in previous) {
            if (run.id !in marks) marks[run.id] = RunMark.FIXED_SINCE.id
        }
        return marks
    }

    // Maps a "path@start-end" hunk key to the current path and shifted start and end lines
    private fun String.remapKey(fileChanges: Map<String, ChangedFile>): String? {
        // Using the last '@' keeps any earlier '@' as part of the path. "a.kt@10" has no end line
        // and yields null, as does a key with no '@' or an empty path.
        val at = lastIndexOf('@')
        val range = substring(at + 1).split('-')
        val baseStart = range.getOrNull(0)?.toIntOrNull()
        val baseEnd = range.getOrNull(1)?.toIntOrNull()
        if (at <= 0 || baseStart == null || baseEnd == null) return null
        val path = substring(0, at)
        // A file with no change entry keeps its key unchanged, and entries are matched by their
        // previous path.
        val change = fileChanges.values.firstOrNull { (it.previousPath ?: it.path) == path } ?: return this
        val edits = change.hunks.flatMap { it.edits }
        val headStart = shiftLine(baseStart, edits) ?: return null
        val headEnd = shiftLine(baseEnd, edits) ?: return null
        // Both lines are shifted. For example, "a.kt@10-20" becomes "<path>@13-23" under three
        // lines inserted above it.
        return "${change.path}@$headStart-$headEnd"
    }

    // Returns null when the line lies inside an edited range
    private fun shiftLine(
        line: Int,
        edits: List<LineEditResponse>,
    ): Int? {
        var delta = 0
        for (edit in edits) {
            when {
                line >= edit.baseStart + edit.baseLines -> delta += edit.headLines - edit.baseLines
                line >= edit.baseStart -> return null
            }
        }
        return line + delta
    }

    /**
     * A null title becomes an empty string.
     */
    private fun DeltaFindingResponse.toAnalyzerFinding() =
        AnalyzerFinding(
            analyzer = analyzer,
            rule = rule,
            title = title.orEmpty(),
            file = file,
            line = line,
            message = message,
            severity = severity,
        )

    /**
     * File, message and severity are not compared.
     */
    private fun DeltaFindingResponse.matches(finding: AnalyzerFinding) =
        analyzer == finding.analyzer && rule == finding.rule && line == finding.line
}
