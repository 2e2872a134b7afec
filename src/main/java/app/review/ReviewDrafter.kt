package app.review

import com.altatix.ai.ModelUse
import com.altatix.ai.agent.ToolRead
import com.altatix.assistant.chat.ReviewThread
import com.altatix.codereview.draft.write.DraftedReview
import java.util.concurrent.CancellationException

/**
 * Drafts the review for one part of the change: builds the prompt, runs the agent turn,
 * and filters the reply into the comments that are kept.
 *
 * Progress is reported through the injected [RunProgress] and its [ReviewLog].
 *
 * Transcript events are appended live from the agent runner's callbacks: streamed text,
 * a `read` entry per [tool call][com.altatix.ai.agent.ToolRead], and a `call` entry per
 * [ModelUse]. Buffered text in the [DraftWriter] and the [LineWrapper] is flushed before
 * each of these entries.
 */
internal class ReviewDrafter(
    private val state: ReviewPlan,
    private val skillPlan: SkillPlan,
    private val agent: AgentRunner,
    private val monitor: RunProgress,
    private val transcript: DraftEventWriter,
    private val changeMode: Boolean,
    /** Builds each part's prompt context; no context is added when null. */
    private val contextBuilder: ChangeContextBuilder?,
    /** Passed to [ChangeContext.render] when the part's context is rendered. */
    private val contextSize: Int,
    /** Called with the raw reply whenever it could not be parsed cleanly. */
    private val onFailure: (String) -> Unit,
    private val agentName: String,
) {
    /** The cases and threads that touch this part's files. */
    class PartSelection(val cases: List<CaseWithLocations>, val threads: List<ReviewThread>)

    /**
     * Drafts one part of the change. A cancellation or failure is recorded in the
     * transcript and the original exception is rethrown.
     */
    suspend fun draftPart(part: ReviewChunk, partIndex: Int? = null): ReviewPart {
        /**
         * Chapters are added before the try, so they stay in the transcript even when drafting
         * fails and the failure entry follows them.
         */
        transcript.addChapters(part)
        return try {
            reviewPart(part, partIndex).also { p ->
                transcript.addWalkSteps(part, p.walkSteps, p.outcome.comments)
            }
        } catch (e: CancellationException) {
            monitor.transcript.append("failed", "Stopped.", partIndex)
            throw e
        } catch (e: Exception) {
            val msg = ErrorMessages.messageOf(e, "This part could not be drafted.")
            transcript.addFailed(part, msg)
            monitor.transcript.append("failed", msg, partIndex)
            throw e
        }
    }

    private suspend fun reviewPart(part: ReviewChunk, partIndex: Int?): ReviewPart {
        val log = monitor.transcript
        val diff = DiffPacker.buildPrompt(part.files, state.changedFiles)
        val sel = selectParts(part)
        val prompt = buildPrompt(part, diff, sel)
        val scope = ReviewLineScope.from(
            state.fileDiffs, diff, sel.cases, ReviewDraftPrompt.caseIdsWithCode(sel.cases), sel.threads,
        )

        // The joined file names are cut to 80 characters, which may split a name.
        monitor.activity = (
            if (changeMode) "Reading the change and thinking it over"
            else "Reviewing ${part.files.size} files: " +
                part.files.joinToString(", ") { it.path.substringAfterLast('/') }.take(80)
        )
        // Without a part index this reads "Reviewing 3 files: …", otherwise "Part 2 of 5: 3 files:
        // …".
        log.append(
            "start",
            "${partIndex?.let { "Part $it of ${monitor.total}:" } ?: "Reviewing"} " +
                "${part.files.size} files: ${part.files.joinToString(", ") { it.path }}",
            partIndex,
        )

        val nativeReads = agent.isAvailable
        log.append(
            "info",
            when {
                nativeReads -> "Asking $agentName to inspect the repo natively and write the review"
                prompt.canLookUp ->
                    "Asking $agentName to read around the change (up to ${(prompt.rounds - 1)} rounds of look-ups), then write"
                else -> "Asking $agentName to write the review"
            },
            partIndex,
        )

        // Live feedback: the model's text streams into the transcript through the typist,
        // tool reads and model calls get their own entries, and notes go to the `reading`
        // line. A restart of the turn replaces the typist with a fresh one.
        var typist = DraftWriter(log, partIndex)
        val reading = log.sinkFor(partIndex, "reading")

        // The callbacks read the var typist on every call, so after the restart callback swaps it,
        // later text, reads and model calls go to the fresh writer.
        val raw = agent.review(
            prompt,
            { chunk -> typist.streamText(chunk) },
            { tool -> typist.onToolRead(reading, scope, part, log, partIndex, tool) },
            { use -> reading.onModelUse(typist, part, log, partIndex, use) },
            { line -> reading.write(line) },
            { typist = DraftWriter(log, partIndex) },
        )
        // Text still buffered after the last chunk is written out here, before the kept-comments
        // summary is appended.
        typist.flush()
        reading.flush() // a trailing partial text line closes before the parsed outcome

        val review = parseReview(raw)
        val outcome = filterReview(review, scope)

        val kept = outcome.comments.size
        val total = outcome.totalCount
        // Counts are grouped by severity, e.g. " (2 major, 1 minor)". With no kept comments the
        // suffix is empty, so the line reads "Kept 0 of 5 comments".
        val tally = if (outcome.comments.isEmpty()) ""
            else outcome.comments.groupingBy { it.severity }.eachCount().entries
                .joinToString(", ", " (", ")") { "${it.value} ${it.key}" }
        log.append(
            "check",
            "Kept $kept of $total comments$tally; ${outcome.comments.count { it.evidence != null }} with evidence",
            partIndex,
        )
        outcome.notes.forEach { log.append("check", "Left out: $it", partIndex) }
        // Only a part that finishes is counted, because a thrown exception skips this line.
        monitor.incrementFinished()
        log.append("done", "Done" + (partIndex?.let { " with part $it" } ?: ""), partIndex)
        val walkSteps = WalkthroughBuilder.buildSteps(review, state.fileDiffs, diff, outcome.comments)
        val omitted = WalkthroughBuilder.omittedChapterNotes(review, state.fileDiffs, diff)
        val walked = diff.hunkCounts.values.sum()
        val walkable = walkSteps.size
        // Every supplied hunk is expected to get a stop. For example, 12 hunks and 9 steps add "3
        // supplied hunks have no walkthrough stop". Equal or fewer hunks add nothing.
        val unwalked = if (walked > walkable) {
            listOf("${walked - walkable} supplied hunks have no walkthrough stop (walk limit or no changed lines)")
        } else {
            emptyList()
        }
        return ReviewPart(
            review,
            DraftReviewResult(outcome.comments, outcome.totalCount, outcome.notes + omitted),
            diff.notes + unwalked,
            walkSteps,
        )
    }

    private fun selectParts(part: ReviewChunk): PartSelection {
        // A whole-change review gets every case and thread unfiltered.
        if (changeMode) return PartSelection(state.cases, state.threads)
        val files = part.files.map { it.path }.toSet()
        val cases = state.cases
            .filter { detected -> detected.caseSummary.files.any(files::contains) }
        val keys = cases.map { it.caseSummary.id }.toSet()
        val threads = state.threads
            .filter { it.file in files || it.caseId in keys }
        return PartSelection(cases, threads)
    }

    /** Builds this part's system and user prompt, with the base/head note for the read tools. */
    private suspend fun buildPrompt(part: ReviewChunk, diff: PackedDiff, sel: PartSelection): AgentContext {
        val files = part.files.map { it.path }.toSet()
        val cases = sel.cases
        val threads = sel.threads
        val subject = if (changeMode) state.title
            else "${state.title}. This is one part of a large change: review only the files shown here; the others are reviewed separately."
        val native = agent.isAvailable
        val context = contextBuilder?.let { builder -> callSuspending { builder.buildContext(part.files).render(contextSize) } }

        val requirements = state.requirements
        // Rules that apply to none of this part's files are left out of the prompt.
        val rules = state.rules.filter { rule -> files.any(rule::appliesTo) }
        // Name only the read tools the catalog offers; an agent that reads natively gets none.
        val readTools = if (native) emptySet() else READ_TOOL_NAMES.filter { skillPlan.toolIndex.lookup(it) != null }.toSet()
        val prompt = ReviewDraftPrompt.buildUserPrompt(
            subject,
            state.summary,
            cases,
            threads,
            part.files,
            state.focus,
            state.lenses,
            state.personas,
            diff,
            context,
            rules,
            readTools,
            requirements,
            state.checklist,
        )
        val workingTree = if (state.context.hasNoHeadSha) " (the working tree: the files on disk are the head)" else ""
        // An agent that reads natively gets the base and head for git. With no catalog tools, no
        // note is added. Otherwise the note is addressed to the first read tool name.
        val rangeNote = when {
            native -> "\nThe change under review, for git: base=${state.base}, head=${state.head}$workingTree.\n"
            skillPlan.toolIndex.tools.isEmpty() -> ""
            else -> "\nFor ${READ_TOOL_NAMES.first()}: base=${state.base}, head=${state.head}$workingTree.\n"
        }
        return AgentContext(
            ReviewDraftPrompt.buildSystemPrompt(state.strictness, state.personas, requirements.isNotEmpty()),
            prompt + rangeNote,
            state.strictness.rounds,
            skillPlan.toolIndex.tools,
            skillPlan.prompt,
        )
    }

    private fun parseReview(raw: String): DraftedReview {
        val review = try {
            ReviewDraftParser.parseReview(raw)
        } catch (error: ApiException) {
            onFailure(raw)
            throw error
        }
        // A salvaged reply still reports the raw text, so onFailure runs both when parsing throws
        // and when it only partly succeeds.
        if (review.salvaged) onFailure(raw)
        return review
    }

    private fun filterReview(review: DraftedReview, scope: ReviewLineScope): DraftReviewResult {
        val personas = state.personas.map { it.id }.toSet()
        val mapped = ReviewDraftMapper.buildDraftReview(
            review, state.fileDiffs, state.caseTitles, state.threadTitles, personas, state.ruleTitles, scope,
        )
        // The note counts review.comments, the comments the parser recovered, not the mapped ones
        // that survived filtering.
        if (!review.salvaged) return mapped
        val note = "a reply was cut off or malformed; the ${review.comments.size} comments" +
            " that read on their own were kept, the rest are lost: draft again, or review those files on their own"
        return DraftReviewResult(mapped.comments, mapped.totalCount, mapped.notes + note)
    }

    private fun DraftWriter.streamText(text: String) {
        monitor.addLines(text.length)
        submit(text)
    }

    private fun DraftWriter.onToolRead(
        reading: LineWrapper,
        scope: ReviewLineScope,
        part: ReviewChunk,
        log: ReviewLog,
        partIndex: Int?,
        tool: ToolRead,
    ) {
        flush()          // any buffered text line closes before the entry
        reading.flush()  // same for a half-open reading line
        scope.addToolOutputLocations(tool)
        monitor.activity = ToolDescriber.describeTool(tool)
        transcript.addRead(part, monitor.activity, tool)
        val target = ToolDescriber.locate(tool)
        log.append(
            "read",
            "${monitor.activity} · ${tool.tool}(${ToolDescriber.summarizeArguments(tool).joinToString(", ")})",
            partIndex,
            file = target.first,
            line = target.second,
        )
    }

    private fun LineWrapper.onModelUse(
        typist: DraftWriter,
        part: ReviewChunk,
        log: ReviewLog,
        partIndex: Int?,
        use: ModelUse,
    ) {
        // Both buffers are flushed so that text streamed before the model call appears above its
        // entry.
        typist.flush()
        flush()
        monitor.recordUsage(use)
        // first() throws if the part has no sections.
        transcript.addModelUse(use, part.sections.first().id)
        // Milliseconds are shown in seconds with one decimal, e.g. 1234 → "1.2s".
        log.append(
            "call",
            "${use.purpose} answered in ${"%.1f".format(use.millis / 1000.0)}s · " +
                "${use.inputTokens} tokens in · ${use.outputTokens} out · ${use.model}",
            partIndex,
        )
    }

    private companion object {
        // Read tools the prompt may name, if the catalog offers them.
        val READ_TOOL_NAMES = listOf("read_change", "read_code")
    }
}
