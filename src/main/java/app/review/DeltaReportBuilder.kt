/*
 * Compares the base and head static-analysis reports of a review and builds a health-delta
 * response. Notes and the list of analyzers that ran are narrowed to selections that match a known
 * linter kind. If either side reported failures, the result has zero counts and no file deltas.
 * Otherwise each changed file is matched through DeltaMatcher, and fixes in deleted files are
 * totalled apart from fixes in changed files.
 */
package app.review

import com.altatix.client.response.DeltaFailureResponse
import com.altatix.client.response.DeltaFindingResponse
import com.altatix.client.response.FileDeltaResponse
import com.altatix.client.response.HealthDeltaResponse
import com.altatix.codereview.analysis.delta.DeltaMatcher
import com.altatix.linter.project.ProjectLinter
import com.altatix.staticanalysis.AnalysisReport
import com.altatix.staticanalysis.AnalyzerFinding
import kotlin.math.max

object DeltaReportBuilder {

    fun buildHealthDelta(
        baseName: String,
        headName: String,
        result: ReviewReportCache.DeltaSnapshot,
        selections: List<AnalyzerSpec>
    ): HealthDeltaResponse {
        val linters = result.input.summary.linters
        val base = result.baseReport
        val head = result.headReport
        val projectName = result.input.repository

        // Only selections whose id matches a ProjectLinter.Kind are kept. A note survives only if
        // its text before ": " equals one of their names, so "lint: slow" needs a selection named
        // "lint".
        val known = selections.filter { spec -> ProjectLinter.Kind.entries.any { it.id == spec.id } }
        val knownNames = known.map { it.name }.toSet()
        val notes = (base.notes + head.notes).filter { it.substringBefore(": ") in knownNames }.distinct()

        // A known selection with no READY linter of its kind counts as not installed and is
        // dropped from the ran list.
        val notInstalledNames = known
            .filter { spec -> linters.none { it.kind.id == spec.id && it.state == ProjectLinter.State.READY } }
            .map { it.name }
            .toSet()
        val ran = (base.ran + head.ran).distinct().filter { it !in notInstalledNames }

        val failed = base.failed.map { toFailureResponse("base", it) } + head.failed.map { toFailureResponse("head", it) }
        val time = max(base.millis, head.millis)
        // A failure on either side returns empty deltas with all counts at zero. The time is the
        // slower of the two runs.
        if (failed.isNotEmpty()) {
            return HealthDeltaResponse(
                baseName, headName, emptyList(), 0, 0, 0,
                ran, emptyList(), failed, time, notes, projectName
            )
        }

        val fileDeltas = result.input.files.mapNotNull { buildFileDelta(it, base, head) }
        // Files that buildFileDelta reports as "deleted" include non-deleted files whose head is
        // empty, so their fixes count toward fixedByDeletion.
        val deletedFiles = fileDeltas.filter { it.status == "deleted" }
        val changedFiles = fileDeltas.filter { it.status != "deleted" }
        val fixed = changedFiles.sumOf { it.fixed.size }
        val fixedByDeletion = deletedFiles.sumOf { it.fixed.size }
        val introduced = fileDeltas.sumOf { it.introduced.size }
        return HealthDeltaResponse(
            baseName, headName, fileDeltas, fixed, fixedByDeletion, introduced,
            ran, emptyList(), emptyList(), time, notes, projectName
        )
    }

    /** How much one changed file moved, or null when neither side reported anything on it. */
    private fun buildFileDelta(file: ChangedFile, base: AnalysisReport, head: AnalysisReport): FileDeltaResponse? {
        // For a renamed file, the base findings are looked up under its previous path.
        val oldFindings = base.on(file.previousPath ?: file.path)
        val newFindings = head.on(file.path)
        if (oldFindings.isEmpty() && newFindings.isEmpty()) return null

        // Line matching runs only for a non-deleted file that has head lines or no base lines. A
        // file with base lines but an empty head falls through, and all of its old findings count
        // as fixed.
        if (file.status != "deleted" && (file.headLines.isNotEmpty() || file.baseLines.isEmpty())) {
            val edits = file.hunks.flatMap { it.edits }
            val delta = DeltaMatcher.computeDelta(oldFindings, newFindings, file.baseLines, file.headLines, edits)
            return FileDeltaResponse(
                file.path, file.previousPath, file.status,
                delta.fixed.map { it.toFindingResponse() },
                delta.introduced.map { it.toFindingResponse() },
                delta.stillThere.map { it.toFindingResponse() },
                delta.elsewhere.size
            )
        }

        return FileDeltaResponse(
            file.path, file.previousPath, "deleted",
            oldFindings.map { it.toFindingResponse() }, emptyList(), emptyList(), 0
        )
    }

    internal fun AnalyzerFinding.toFindingResponse(): DeltaFindingResponse =
        DeltaFindingResponse(
            analyzer = analyzer,
            rule = rule,
            title = title,
            file = file,
            line = line,
            severity = severity,
            message = message
        )

    /**
     * "lint: timed out" becomes name "lint" and message "timed out". Without ": ", the whole text
     * is the name and the message defaults to "it failed".
     */
    private fun toFailureResponse(label: String, message: String): DeltaFailureResponse =
        DeltaFailureResponse(
            label,
            message.substringBefore(": "),
            message.substringAfter(": ", "it failed")
        )
}
