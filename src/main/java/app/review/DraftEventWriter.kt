/*
 * Turns facts about a running review into typed entries ("context", "plan", "chapter", "read",
 * "call", "stop", "comment", "done", "failed", "summary", "finished") through writer.add, in the
 * order the methods are called. Several figures are packed into one pipe-joined value or chip,
 * such as "3|2" or "title|text". Section ids come from chunk.sectionContaining, so reads, stops
 * and comments are filed under the section that holds their file. addWalkSteps is the only method
 * that closes sections with "done" entries, and addFailed closes them with "failed" entries
 * instead.
 */
package app.review

import com.altatix.ai.ModelUse
import com.altatix.ai.agent.ToolRead
import com.altatix.client.response.WalkStepResponse
import com.altatix.codereview.store.DraftComment

/** Translates facts from an in-progress review into entries on the shared [writer]. */
class DraftEventWriter(private val writer: DraftEventLog) {

    /**
     * Writes the context entries first and the plan entries after them. An entry whose list is
     * empty is skipped, except "The change", which is always written.
     */
    fun addContext(
        plan: ReviewPlan,
        skills: List<String>,
        skillNames: List<String>,
        analyzers: List<String>,
        chunks: List<ReviewChunk>,
    ) {
        // The value packs the file-diff count and the case count, e.g. "3|2" for three diffs and
        // two cases. Case summaries of kind "quiet" are left out of the chips.
        writer.add(
            "context",
            "The change",
            value = "${plan.fileDiffs.size}|${plan.cases.size}",
            tool = "change",
            chips = plan.caseSummaries.filter { it.kind != "quiet" }.map { it.title },
        )
        // Only a null summary is skipped, so a blank summary is still written.
        plan.summary?.let { writer.add("context", "What the author said", value = it, tool = "author") }
        if (plan.threads.isNotEmpty()) {
            writer.add("context", "Your threads", tool = "threads", chips = plan.threadTitles.values.toList())
        }
        if (plan.rules.isNotEmpty()) {
            writer.add("context", "Team rules", tool = "rules", chips = plan.rules.map { "${it.title}|${it.text}" })
        }
        if (plan.personas.isNotEmpty()) {
            writer.add("context", "Reviewers", tool = "reviewers", chips = plan.personas.map { "${it.name}|${it.focus}" })
        }
        // A blank focus counts as none, so the Focus entry needs lenses or non-blank text.
        val focus = plan.focus?.takeIf { it.isNotBlank() }
        if (plan.lenses.isNotEmpty() || focus != null) {
            writer.add("context", "Focus", value = focus, tool = "focus", chips = plan.lenses.map { it.label })
        }
        if (skills.isNotEmpty()) {
            // The skills list decides whether the entry appears; skillNames only supplies its
            // pipe-joined value.
            writer.add("context", "Skills", value = skillNames.joinToString("|"), tool = "skills", chips = skills)
        }
        if (analyzers.isNotEmpty()) {
            writer.add("context", "Analyzers", tool = "analyzers", chips = analyzers)
        }
        // One plan entry per section, across all chunks in chunk order.
        for (section in chunks.flatMap { it.sections }) {
            // The same section id is used again by chapter, read, stop and comment entries, which
            // ties them to this plan entry.
            writer.add("plan", section.title, section.id, chips = section.files.map { it.path })
        }
    }

    /** Writes a chunk's chapter headers, one per section. */
    fun addChapters(chunk: ReviewChunk) {
        for (section in chunk.sections) {
            writer.add("chapter", section.title, section.id, chips = section.files.map { it.path })
        }
    }

    /** Records a tool read as a read entry in the section of the file it touched. */
    fun addRead(chunk: ReviewChunk, title: String, read: ToolRead) {
        // locate may give a null path, which is looked up as the empty string, so
        // sectionContaining still returns some section.
        val (path, hunk) = ToolDescriber.locate(read)
        writer.add(
            "read", title, chunk.sectionContaining(path.orEmpty()).id, read.said,
            path, hunk, chips = ToolDescriber.summarizeArguments(read), tool = read.tool,
        )
    }

    /** Logs one model call's purpose, duration and token counts. */
    fun addModelUse(use: ModelUse, sectionId: String? = null) {
        // The value is millis, input tokens and output tokens, e.g. "1200|800|150". The model name
        // goes in tool.
        writer.add(
            "call", use.purpose, sectionId, "${use.millis}|${use.inputTokens}|${use.outputTokens}",
            tool = use.model,
        )
    }

    /** Writes a chunk's reasoning walk and the comments at each stop, then its completion. */
    fun addWalkSteps(chunk: ReviewChunk, steps: List<WalkStepResponse>, comments: List<DraftComment>) {
        // Tracks comments already written, so a comment whose line falls in several overlapping
        // stops appears only under the first of them.
        val emitted = HashSet<DraftComment>()
        for (step in steps) {
            // Without a reason, the stop is labelled by hunk, e.g. "Hunk 4".
            val label = step.reason ?: "Hunk ${step.hunk}"
            writer.add(
                "stop", label, chunk.sectionContaining(step.file).id, step.thinking,
                step.file, step.line, step.endLine, step.side, step.action,
            )
            val atStop = comments.filter {
                // A comment attaches to a stop only on the same file and side, with its line
                // inside the inclusive range line..endLine; if endLine is below line, the range is
                // empty.
                it !in emitted && it.file == step.file && it.side == step.side && it.line in step.line..step.endLine
            }
            for (comment in atStop) {
                emitted.add(comment)
                addComment(chunk, comment)
            }
        }
        // Comments that matched no stop still get written, after the whole walk.
        for (comment in comments) {
            if (comment !in emitted) addComment(chunk, comment)
        }
        // The done entries come only after every comment has been written, matched or not.
        for (section in chunk.sections) {
            // Sections are matched by identity, so each comment counts toward exactly the section
            // sectionContaining returns for its file.
            addDone(section, comments.count { chunk.sectionContaining(it.file) === section })
        }
    }

    /** Marks each of a chunk's sections as failed with the given message. */
    fun addFailed(chunk: ReviewChunk, message: String?) {
        for (section in chunk.sections) {
            // A null message gives failed entries that carry no value.
            writer.add("failed", section.title, section.id, message)
        }
    }

    /** Records what the analyzers flagged: the finding count and one line per comment. */
    fun addFlagged(findings: Int, comments: List<DraftComment>) {
        // Each chip is "file:line|first body line", e.g. "a.kt:12|Unused import". An empty body
        // leaves nothing after the pipe.
        writer.add(
            "context", "What the analyzers flagged", value = "$findings|${comments.size}", tool = "flagged",
            chips = comments.map { "${it.file}:${it.line}|${it.body.lineSequence().firstOrNull().orEmpty()}" },
        )
    }

    /** Opens the review-wide summary stream. */
    fun addSummary() {
        // The entry carries only a kind and a title.
        writer.add("summary", "Summing up the whole change")
    }

    /** Records the final comment count and summary. */
    fun addFinished(total: Int, summary: String) {
        // 1 gives "1 comment"; 0 or 2 gives "0 comments" or "2 comments".
        writer.add("finished", "$total comment${if (total == 1) "" else "s"}", value = summary)
    }

    /**
     * The count is pluralised the same way as in addFinished, e.g. "1 comment" but "3 comments".
     */
    private fun addDone(s: ReviewInput, count: Int) =
        writer.add("done", s.title, s.id, "$count comment${if (count == 1) "" else "s"}")

    /**
     * The severity is used both as the entry's title and as its tool.
     */
    private fun addComment(chunk: ReviewChunk, c: DraftComment) =
        writer.add(
            "comment", c.severity, chunk.sectionContaining(c.file).id, c.body,
            c.file, c.line, side = c.side, tool = c.severity,
        )
}
