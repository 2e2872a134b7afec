package com.altatix.codereview.draft.evidence

import com.altatix.client.response.HealthDeltaResponse
import com.altatix.client.response.QaPlanResponse

/**
 * Renders the chosen evidence blocks into markdown: findings, then the QA plan,
 * then review scores, separated by blank lines. Returns "" when no block is rendered.
 */
object EvidenceMarkdown {

    /** Which evidence blocks to render. */
    data class Choice(
        val delta: Boolean = false,
        val plan: Boolean = false,
        val scores: Boolean = false
    )

    /** A file's score before and after. A null side reads "not scored". */
    data class FileScore(val file: String, val before: Double?, val after: Double?)

    /**
     * A block renders only when it is chosen and its data is present. For example, choosing delta
     * and scores with a null delta yields only the score table.
     */
    fun toMarkdown(
        choice: Choice,
        delta: HealthDeltaResponse?,
        plan: QaPlanResponse?,
        scores: List<FileScore>
    ): String {
        val sections = buildList {
            if (choice.delta && delta != null) add(findingsSection(delta))
            // A plan with no cases and no unexercised hunks is skipped, so a bare heading never
            // appears.
            if (choice.plan && plan != null && (plan.cases.isNotEmpty() || plan.notExercised.isNotEmpty())) {
                add(qaPlanSection(plan))
            }
            if (choice.scores && scores.isNotEmpty()) add(scoreSection(scores))
        }
        /**
         * No sections joins to "". Each section has no trailing newline, so exactly one blank line
         * separates them.
         */
        return sections.joinToString("\n\n")
    }

    /** Fixed and introduced counts, or why the comparison did not finish. */
    private fun findingsSection(delta: HealthDeltaResponse): String = buildString {
        appendLine("### Findings")
        // Any failed analyzer replaces all counts with the failure list.
        if (delta.failed.isNotEmpty()) {
            append("The comparison did not finish, so no counts are given:")
            delta.failed.forEach { append("\n- ${it.analyzer} could not run on the ${it.side}: ${it.why.escapeCell()}") }
        } else {
            append("${delta.fixed} fixed, ${delta.introduced} introduced")
            // Files with nothing fixed and nothing introduced are left out.
            delta.files.filter { it.fixed.isNotEmpty() || it.introduced.isNotEmpty() }.forEach { f ->
                append("\n- `${f.file}`: ${f.fixed.size} fixed, ${f.introduced.size} introduced")
            }
        }
    }

    /** QA cases as a table, then the hunks that were not exercised. */
    private fun qaPlanSection(plan: QaPlanResponse): String = buildString {
        // appendLine leaves a trailing newline, and trimEnd below removes it before joining.
        appendLine("### QA plan")
        if (plan.cases.isNotEmpty()) {
            appendLine("| Case | What | Result |")
            appendLine("| --- | --- | --- |")
            plan.cases.forEach { c -> appendLine("| ${c.id} | ${c.title.escapeCell()} | ${c.result ?: "not run"} |") }
        }
        if (plan.notExercised.isNotEmpty()) {
            // The blank line ends the table. Without it, markdown would read "Not exercised:" as
            // another row.
            appendLine()
            appendLine("Not exercised:")
            plan.notExercised.forEach { n -> appendLine("- `${n.hunk}`: ${n.why.escapeCell()}") }
        }
    }.trimEnd()

    /** Before and after scores per file as a table. */
    private fun scoreSection(scores: List<FileScore>): String = buildString {
        appendLine("### Review score")
        appendLine("| File | Before | After |")
        appendLine("| --- | --- | --- |")
        // A null score prints "not scored". A non-null one prints as its Double, e.g. 7.5.
        scores.forEach { s ->
            appendLine("| `${s.file}` | ${s.before ?: "not scored"} | ${s.after ?: "not scored"} |")
        }
    }.trimEnd()

    /** Escapes pipes and flattens newlines so the text fits in a markdown table cell. */
    private fun String.escapeCell(): String = replace("|", "\\|").replace('\n', ' ')
}
