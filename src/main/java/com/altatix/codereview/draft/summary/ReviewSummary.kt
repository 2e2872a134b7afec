package com.altatix.codereview.draft.summary

import com.altatix.client.response.WalkStepResponse
import com.altatix.codereview.store.DraftComment

/**
 * Builds the external review summary from durable evidence records.
 *
 * The summarizer prompt is made from walk chapters, retained final
 * comments, coverage gaps, and the parts of any cumulative explanation
 * already posted.
 */
object ReviewSummary {
    private val severityOrder = listOf("blocker", "concern", "question", "nit")

    fun summarizeReview(
        reviewTitle: String,
        partialExplanations: List<String>,
        walkSteps: List<WalkStepResponse>,
        comments: List<DraftComment>,
        coverageGaps: List<String>,
    ): String {
        val builder = StringBuilder()
        builder.appendLine("Sum up the review of $reviewTitle from these evidence records.")

        builder.appendLine("Partial explanations (may be incomplete or superseded by the retained findings):")
        partialExplanations.forEachIndexed { index, text ->
            builder.appendLine("Part ${index + 1}: ${text.trim()}")
        }

        builder.appendLine("Chapters with validated hunk references (AI interpretations, not observed executions):")
        // groupBy keeps the order in which chapter ids first appear. Steps without a chapter are
        // left out.
        val chapterSections = walkSteps
            .filter { it.chapter != null }
            .groupBy { it.chapter!!.id }
            .values
            .map { steps ->
                val chapter = steps.first().chapter!!
                val chapterBuilder = StringBuilder()
                chapterBuilder.appendLine("${chapter.title}: ${chapter.purpose.trim()}")
                chapter.before?.let { before ->
                    chapterBuilder.appendLine("Before: ${before.trim()}")
                }
                chapter.after?.let { after ->
                    chapterBuilder.appendLine("After: ${after.trim()}")
                }
                val hunksByFile = steps.groupBy { it.file }
                val references = hunksByFile.entries.joinToString("; ") { (file, hunkSteps) ->
                    val hunks = hunkSteps.map { it.hunk }.distinct().sorted().joinToString(", ")
                    "$file hunks $hunks"
                }
                chapterBuilder.appendLine("Evidence: $references")
                chapter.title to chapterBuilder.toString()
            }
        // Budgets count characters of whole sections, not tokens.
        val (chapterOutput, chapterOverflow) = takeWithinBudget(chapterSections.map { it.second }, 16_000)
        chapterOutput.forEach(builder::append)
        if (chapterOverflow > 0) {
            // The overflow is the tail of chapterSections, so these titles match the chapters that
            // were dropped.
            val overflowSections = chapterSections.takeLast(chapterOverflow)
            builder.appendLine("$chapterOverflow more chapters, by title only: ${overflowSections.joinToString("; ") { it.first }}.")
        }

        // A severity not in severityOrder gets index -1 and sorts ahead of blocker. The sort is
        // stable, so findings of equal severity keep their input order.
        val orderedComments = comments.sortedWith(compareBy({ severityOrder.indexOf(it.severity) }))
        val commentLines = orderedComments.map { comment ->
            "${comment.severity} ${comment.file}:${comment.line} [${comment.origin}]: ${comment.body.trim()}\n"
        }
        val (commentOutput, commentOverflow) = takeWithinBudget(commentLines, 12_000)
        builder.appendLine(
            "Final retained findings (${comments.size} total, most severe first" +
                (if (commentOverflow > 0) "; ${commentOutput.size} below" else "") + "):",
        )
        commentOutput.forEach(builder::append)
        if (commentOverflow > 0) {
            // takeWithinBudget keeps a prefix, so the unlisted findings are exactly the last
            // commentOverflow entries. Their per-severity counts are reported instead of their
            // text.
            val overflowComments = orderedComments.takeLast(commentOverflow)
            builder.appendLine("$commentOverflow more not listed: ${overflowComments.groupingBy { it.severity }.eachCount().entries.joinToString { "${it.value} ${it.key}" }}.")
        }

        val gapLines = coverageGaps.map { gap -> "- ${gap.trim()}\n" }
        val (gapOutput, gapOverflow) = takeWithinBudget(gapLines, 6_000)
        builder.appendLine(
            "Coverage gaps (${coverageGaps.size} total" +
                (if (gapOverflow > 0) "; ${gapOutput.size} below" else "") + "):",
        )
        gapOutput.forEach(builder::append)
        if (gapOverflow > 0) {
            builder.appendLine("$gapOverflow more not listed.")
        }

        builder.appendLine("Test execution results: not established by this review.")
        return builder.toString()
    }

    /**
     * Take whole items in order while they fit the budget; report how many
     * were left out. An item is never split mid-way; the caller reports the
     * overflow count explicitly.
     */
    private fun takeWithinBudget(lines: List<String>, budget: Int): Pair<List<String>, Int> {
        var used = 0
        val kept = mutableListOf<String>()
        for (line in lines) {
            // Stops at the first item that does not fit, even if a later, shorter one would. This
            // keeps the kept items a prefix. For example, with a budget of 10 and lengths 6, 5, 2,
            // only the first is kept and the overflow is 2.
            if (used + line.length > budget) break
            kept.add(line)
            used += line.length
        }
        return kept to (lines.size - kept.size)
    }

    /**
     * Trim the model's summary for the final comment body. A blank summary
     * becomes a pointer to the inline comments when there are any, else
     * stays empty.
     */
    fun postProcessSummary(summary: String, hasInlineComments: Boolean): String {
        return summary.trim().ifBlank {
            if (hasInlineComments) "Reviewed the change; see inline comments for details." else ""
        }
    }

    /**
     * Fold a Tested section and please-verify items into a summary: an
     * existing Tested section is replaced, and please-verify items not yet
     * listed are appended. Returns the summary unchanged when there is
     * nothing to add.
     */
    fun mergeReviewSections(
        generalSummary: String,
        testedNotes: String?,
        pleaseVerify: List<String> = emptyList(),
    ): String {
        val tested = testedNotes?.trim()?.takeIf(String::isNotEmpty)
        val verifyItems = pleaseVerify.map { it.trim().removePrefix("- ").trim() }
            .filter(String::isNotEmpty).distinct()
        // With nothing to add, the summary is returned untrimmed. Otherwise the result is trimmed.
        if (tested == null && verifyItems.isEmpty()) return generalSummary
        var body = generalSummary.trim()
        if (tested != null) {
            body = insertTestedSection(body, "### Tested\n$tested")
        }
        if (verifyItems.isNotEmpty()) {
            body = addVerifyItems(body, verifyItems)
        }
        return body.trim()
    }

    /**
     * Pull the body of the explanation's Tested section out of its
     * response. Recognizes the same heading forms [findSections] does.
     * Returns null when the section is absent or empty.
     */
    fun extractTestedNotes(response: String): String? {
        val lines = response.lines()
        val section = findSections(lines).find { it.name in testedNames } ?: return null
        val content = lines.subList(section.start + 1, section.end)
            .joinToString("\n").trim()
        return content.ifEmpty { null }
    }

    private data class SectionSpan(val name: String, val start: Int, val end: Int)

    private fun findSections(lines: List<String>): List<SectionSpan> {
        /**
         * A fence line flips the state before the check below, so an opening fence line is
         * skipped. Headings inside fenced code are never treated as sections.
         */
        var inFence = false
        val headings = lines.mapIndexedNotNull { index, line ->
            if (line.trimStart().startsWith("```") || line.trimStart().startsWith("~~~")) {
                inFence = !inFence
            }
            if (inFence) return@mapIndexedNotNull null
            val match = headingPattern.find(line) ?: return@mapIndexedNotNull null
            // The name is trimmed, loses one trailing colon and is lowercased, so "## Tested:"
            // matches "tested". Only ## and ### headings match the pattern.
            match.groupValues[1].trim().removeSuffix(":").lowercase() to index
        }
        /**
         * A section runs until the next ##/### heading or the end of the text. Its span includes
         * its own heading line at start.
         */
        return headings.mapIndexed { i, (name, start) ->
            SectionSpan(name, start, headings.getOrNull(i + 1)?.second ?: lines.size)
        }
    }

    /**
     * Insert the ### Tested section right before any ### Please verify
     * section (or at the end), replacing an existing Tested section's
     * content.
     */
    private fun insertTestedSection(body: String, testedSection: String): String {
        if (body.isBlank()) return testedSection
        val lines = body.lines()
        val sections = findSections(lines)
        val existingTested = sections.find { it.name in testedNames }
        if (existingTested != null) {
            // An existing Tested section is replaced in place. Its old content up to the next
            // heading is dropped.
            val before = lines.take(existingTested.start).joinToString("\n").trimEnd()
            val after = lines.drop(existingTested.end).joinToString("\n").trim()
            return listOf(before, testedSection, after).filter(String::isNotEmpty).joinToString("\n\n")
        }
        val verify = sections.find { it.name in verifyNames }
        val insertAt = verify?.start ?: lines.size
        val before = lines.take(insertAt).joinToString("\n").trimEnd()
        val after = lines.drop(insertAt).joinToString("\n").trim()
        return listOf(before, testedSection, after).filter(String::isNotEmpty).joinToString("\n\n")
    }

    /**
     * Append please-verify items to the body's existing ### Please verify
     * section (matching lines are skipped), or add the section at the end
     * when the body has none.
     */
    private fun addVerifyItems(body: String, items: List<String>): String {
        // A blank body would otherwise yield one empty line from lines().
        val lines = if (body.isBlank()) emptyList() else body.lines()
        val sections = findSections(lines)
        val verify = sections.find { it.name in verifyNames }
        if (verify == null) {
            val verifySection = "### Please verify\n" + items.joinToString("\n") { "- $it" }
            return listOf(body.trimEnd(), verifySection)
                .filter(String::isNotEmpty)
                .joinToString("\n\n")
        }
        // Existing items are compared case-insensitively, with "- " or "* " bullets stripped.
        // Items already listed are not repeated.
        val existing = lines.subList(verify.start + 1, verify.end)
            .map { it.trim().removePrefix("- ").removePrefix("* ").trim().lowercase() }
            .filter(String::isNotEmpty)
            .toHashSet()
        val missing = items.filter { it.lowercase() !in existing }
        // The body is returned as given, so its formatting is left unchanged.
        if (missing.isEmpty()) return body
        val before = lines.take(verify.end).joinToString("\n").trimEnd()
        val after = lines.drop(verify.end).joinToString("\n").trim()
        // Missing items are joined by a single newline so they continue the existing list. They
        // are placed before the next heading, if there is one.
        val merged = before + '\n' + missing.joinToString("\n") { "- $it" }
        return listOf(merged, after).filter(String::isNotEmpty).joinToString("\n\n")
    }

    private val headingPattern = Regex("""^#{2,3}\s+(.+?)\s*$""")
    private val testedNames = setOf("tested")
    private val verifyNames = setOf("please verify", "verify")
}
