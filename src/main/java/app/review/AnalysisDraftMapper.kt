/*
 * Turns a static-analysis report into new draft review comments: filterFindings narrows findings
 * by strictness, existing comments and a caller-supplied discard check, keeps one per location,
 * and converts each with toDraftComment.
 */
package app.review

import com.altatix.codereview.reviewer.Strictness
import com.altatix.codereview.store.DraftComment
import com.altatix.staticanalysis.AnalysisReport
import com.altatix.staticanalysis.AnalyzerFinding
import java.util.UUID

/**
 * Maps analyzer findings onto draft review comments. Findings on lines that already carry a
 * comment are skipped, and only the most severe finding per line is kept.
 */
object AnalysisDraftMapper {
    fun filterFindings(
        report: AnalysisReport,
        existing: List<DraftComment>,
        strictness: Strictness,
        isDiscarded: (AnalyzerFinding) -> Boolean,
    ): List<DraftComment> {
        // A location is the (file, side, line) triple, so a comment on the base side does not
        // block a head-side finding with the same line number.
        val occupied = existing.map { Triple(it.file, it.side, it.line) }.toSet()
        // The severity sort must precede distinctBy, which keeps the first finding per location; a
        // nit and a blocker on one line leave only the blocker.
        return report.findings.asSequence()
            .filter { it.severity in strictness.severities }
            .filterNot { Triple(it.file, it.side, it.line) in occupied }
            .filterNot(isDiscarded)
            .sortedWith(compareBy({ severityOrder.indexOf(it.severity) }))
            .distinctBy { Triple(it.file, it.side, it.line) }
            .sortedWith(compareBy(AnalyzerFinding::file, AnalyzerFinding::line))
            .map { it.toDraftComment() }
            .toList()
    }

    /**
     * Each call mints a fresh random id, and a null severity becomes an empty string.
     */
    private fun AnalyzerFinding.toDraftComment(): DraftComment {
        return DraftComment(
            UUID.randomUUID().toString(),
            file,
            side,
            line,
            null,
            message,
            severity.orEmpty(),
            "analysis:$analyzer",
            title,
            "draft",
        )
    }

    private val severityOrder = listOf("blocker", "concern", "question", "nit")
}
