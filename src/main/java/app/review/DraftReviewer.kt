/*
 * Runs one AI review of a change from start to finish and stores the result as a draft. review
 * builds a ReviewPlan and starts the static analyzers in the background. On a full review it also
 * fetches the sneak preview. It then splits the diff into parts and drafts them through
 * ReviewDrafter: a lone part is drafted directly, and several parts go through reviewParts with at
 * most three in flight. The sections are merged with requirement verdicts and analyzer findings,
 * summarised by the model, recorded in the transcript and trace, and written by saveDraft under
 * the shared Mutex.
 */
package app.review

import com.altatix.client.request.DraftReviewRequest
import com.altatix.client.response.RequirementVerdictResponse
import com.altatix.client.response.SneakResponse
import com.altatix.codereview.draft.summary.ReviewSummary
import com.altatix.codereview.reviewer.Strictness
import com.altatix.codereview.rule.ReviewRule
import com.altatix.codereview.store.Draft
import com.altatix.staticanalysis.AnalysisReport
import com.altatix.staticanalysis.AnalyzerFinding
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.sync.withPermit
import java.nio.file.Path
import kotlin.coroutines.cancellation.CancellationException
import kotlin.io.path.createDirectories
import kotlin.io.path.deleteIfExists
import kotlin.io.path.name
import kotlin.io.path.useDirectoryEntries
import kotlin.io.path.writeText

/**
 * The lock is supplied from outside, so saveDraft's read-then-store is serialised only against
 * other code holding the same Mutex instance.
 */
class DraftReviewer(
    private val options: ReviewService,
    private val index: ReviewClient,
    private val ai: AiClient,
    private val threadStore: Logger?,
    private val drafts: ReviewStore,
    private val agent: AgentRunner,
    private val config: ReviewSettings,
    private val ruleLoader: (Collection<String>) -> List<ReviewRule>,
    private val fileLoader: (String) -> RuleSet,
    private val fetchSneak: suspend (base: String, head: String) -> SneakResponse?,
    private val lock: Mutex,
) {

    /**
     * Returns only after the draft is stored. Any exception, including cancellation, is rethrown
     * after the analysis job is cancelled.
     */
    suspend fun review(
        request: DraftReviewRequest,
        target: ReviewTarget,
        progress: RunProgress,
    ) {
        val plan = ReviewPlan.createPlan(request, target, index, options, threadStore, config, ruleLoader)
        val settings = ai.settings()
        // With provider p, model m and thinking high this reads "p · m, thinking high".
        val modelLine = "${settings.provider} · ${settings.model}, thinking ${settings.thinking}"
        // listOfNotNull drops the strictness when it is DEFAULT and drops thinking when it is
        // blank or "default". For example, 4 files at DEFAULT strictness with thinking "default"
        // gives the meta "4 files|p|m".
        val tags = listOfNotNull(
            "${plan.fileDiffs.size} files",
            plan.strictness.takeIf { it != Strictness.DEFAULT }?.label,
            ai.settings().provider,
            ai.settings().model,
            ai.settings().thinking.takeIf { it.isNotBlank() && it != "default" }?.let { "thinking $it" },
        )
        progress.transcript.append(
            "start",
            "Review of ${plan.title}: ${plan.fileDiffs.size} files, ${plan.strictness.label.lowercase()}, on $modelLine",
            meta = tags.joinToString("|"),
        )
        // Only a plan that carries a checklist gets this line.
        plan.checklist?.let { checklist ->
            progress.transcript.append("info", "Checklist: ${checklist.label}", meta = "marketplace-skill")
        }
        progress.activity = "Reading what the index knows about the change"
        progress.transcript.append(
            "info",
            "Reading what the index knows about the change; the static analyzers start beside the model",
        )
        // The analyzers start before any model work so the two overlap. The job is cancelled on
        // every exit from review, both below and in the catch.
        val analysisJob = config.analyzerSet.start(plan.buildRequest(fileLoader(target.owner)))
        try {
            coroutineScope {
                // Only a full review (no file subset) asks for the sneak preview.
                val fullReview = plan.scopeFiles == null
                // The sneak preview runs at the same time as SkillPlan.create and is awaited
                // only when the parts are split.
                val sneakDeferred = async {
                    if (fullReview) callSuspending { fetchSneak(plan.base, plan.head) } else null
                }
                // SkillPlan.create runs while the sneak request is still in flight and receives
                // the running analysis job.
                val setup = SkillPlan.create(config, plan, analysisJob)
                // On a subset review the deferred holds null, so the chunker plans parts without a
                // sneak preview.
                val parts = ReviewChunker.plan(sneakDeferred.await(), plan.fileDiffs, plan.changedFiles)
                // The total is set before drafting starts so that progress reports count against
                // the real number of parts.
                progress.setTotal(parts.size)
                progress.transcript.append(
                    "info",
                    if (parts.size == 1) "Read in one part" else "Split into ${parts.size} parts, up to 3 written at once",
                )
                val trace = DraftEventWriter(progress.draftEvents)
                trace.addContext(
                    plan,
                    setup.skills.map { it.description },
                    setup.toolIndex.tools.map { it.name },
                    config.analyzerSet.enabled().map { it.name },
                    parts,
                )
                // The single-part flag and the saveRawReply callback go into the drafter, which
                // calls saveRawReply when a reply fails to parse as JSON.
                val reviewer = ReviewDrafter(
                    plan,
                    setup,
                    agent,
                    progress,
                    trace,
                    parts.size == 1,
                    config.contextBuilder,
                    config.contextBudget,
                    ::saveRawReply,
                    modelLine,
                )
                val sections = if (parts.size != 1) {
                    // Each part gets a 1-based number from its position, so the third part is
                    // drafted as part 3; a lone part is drafted without a number.
                    reviewParts(parts, progress) { part -> reviewer.draftPart(part, parts.indexOf(part) + 1) }
                } else {
                    listOf(reviewer.draftPart(parts[0]))
                }
                // Stops here if the run was cancelled while parts were drafting, before any
                // merging or analyzer work.
                ensureActive()
                val verdicts = RequirementVerdictBuilder.buildVerdicts(
                    plan.requirements,
                    sections.flatMap { it.review.requirements },
                    plan.fileDiffs,
                )
                // One unmet requirement forces "request_changes", whatever verdicts the sections
                // reached on their own.
                val verdict = if (verdicts.any { it.verdict == "unmet" }) {
                    "request_changes"
                } else {
                    ReviewPartMerger.computeVerdict(sections)
                }
                val kept = ReviewPartMerger.uniqueComments(sections)
                progress.activity = "Checking the static analysis"
                progress.transcript.append("info", "Collecting the static analyzers' findings")
                // A null report means the analyzers ran past the timeout. The review still
                // finishes with a report that names only that failure: with a 30s timeout it reads
                // "the analyzers ran past 30s after the draft".
                val report = analysisJob.awaitReport(config.timeout)
                    ?: AnalysisReport(
                        failed = listOf("the analyzers ran past ${config.timeout.seconds}s after the draft"),
                    )
                // Verdicts are kept under the folder's real path, as the static analysis stores them.
                val root = runCatching { Path.of(target.owner).toRealPath().toString() }.getOrDefault(target.owner)
                // A finding the triage already marked "not_real" for this file is dismissed.
                val isDismissed: (AnalyzerFinding) -> Boolean = { finding ->
                    val file = plan.fileDiffs[finding.file]
                    if (file != null) {
                        // The cached verdict is looked up by the resolved folder path, the file's
                        // head lines and the finding itself.
                        config.verdictCache.lookup(root, file.headLines, finding)?.verdict == "not_real"
                    } else {
                        // A finding on a file outside the plan's diffs is never treated as
                        // dismissed.
                        false
                    }
                }
                // The filter sees the kept model comments, the strictness and the dismissal rule
                // when it decides which findings become comments.
                val analyzerComments = AnalysisDraftMapper.filterFindings(report, kept, plan.strictness, isDismissed)
                if (report.findings.isNotEmpty() || analyzerComments.isNotEmpty()) {
                    trace.addFlagged(report.findings.size, analyzerComments)
                }
                // Only findings whose severity the current strictness includes are counted, so the
                // number is how many the triage hid at this level.
                val dismissed = report.findings.count { finding ->
                    plan.strictness.severities.contains(finding.severity) && isDismissed(finding)
                }
                val result = ReviewPartMerger.buildReviewBody(sections, kept, analyzerComments, report.failed, dismissed)
                // Notes on skipped files are merged with new strings from the sections into the
                // list of omissions shown to the summariser and stored with the draft.
                val omitted = ReviewPartMerger.mergeNewStrings(plan.skippedFileNotes, sections)
                if (report.findings.isNotEmpty()) {
                    progress.transcript.append(
                        "info",
                        "The analyzers found ${report.findings.size}; ${analyzerComments.size} join the review",
                    )
                }
                for (failed in report.failed) {
                    progress.transcript.append("info", "Analyzer did not finish: $failed")
                }
                // The summary step is traced only when the change was split.
                if (sections.size > 1) {
                    trace.addSummary()
                }
                progress.transcript.append(
                    "info",
                    if (sections.size > 1) "Summing up the whole change" else "Writing the summary",
                )
                // The summariser receives the final comments, including analyzer ones, plus the
                // omissions and the merge notes.
                val text = ReviewSummarizer(ai).summarize(
                    plan.title,
                    sections,
                    result.comments,
                    omitted + result.notes,
                ) { use ->
                    // Records one model call against the run, the trace and the console log.
                    progress.recordUsage(use)
                    trace.addModelUse(use)
                    // A call that took 2400 ms is shown as "2.4s".
                    progress.transcript.append(
                        "call",
                        "${use.purpose} answered in ${"%.1f".format(use.millis / 1000.0)}s" +
                            " · ${use.inputTokens} tokens in · ${use.outputTokens} out · ${use.model}",
                    )
                }
                // postProcessSummary is told whether any comment survived.
                val summary = ReviewSummary.postProcessSummary(text, result.comments.isNotEmpty())
                ensureActive()
                // The counts go to stderr only when merging left notes or no comment survived.
                if (result.notes.isNotEmpty() || result.comments.isEmpty()) {
                    System.err.println(
                        "Review draft: the model wrote ${result.totalCount} comments over ${sections.size}" +
                            " part(s), kept ${kept.size}; the analyzers added ${analyzerComments.size}. " +
                            result.notes.joinToString("; "),
                    )
                }
                progress.finishedAt = System.currentTimeMillis()
                trace.addFinished(result.comments.size, verdict)
                // finishedAt is set two lines above, so the !! holds. For example, startedAt 1000
                // and finishedAt 48600 give 47.6, printed as "48".
                val seconds = "%.0f".format((progress.finishedAt!! - progress.startedAt) / 1000.0)
                progress.transcript.append(
                    "done",
                    "Finished: ${result.comments.size} comments, verdict ${verdict.replace('_', ' ')}, in ${seconds}s",
                )
                // The draft is saved inside the scope, so a failure while storing also reaches the
                // catch below.
                saveDraft(request, plan, verdict, summary, result, omitted, sections, verdicts)
            }
        } catch (t: Throwable) {
            // Cancelling before rethrowing keeps the analyzers from running on after a failed or
            // cancelled review; CancellationException takes this path too.
            analysisJob.cancel()
            throw t
        }
        analysisJob.cancel()
    }

    /**
     * The first 200 characters are printed with newlines flattened so the log line stays on one
     * line.
     */
    private fun saveRawReply(reply: String) {
        System.err.println(
            "Review draft: a reply was not valid JSON (${reply.length} characters), kept in logs/: ${reply.take(200).replace('\n', ' ')}…",
        )
        // Without a log directory the reply is reported on stderr only.
        val dir = config.logDir ?: return
        runCatching {
            dir.createDirectories()
            // Each file name carries the millisecond time. While the digit count stays the same,
            // name order is time order, so the descending sort below lists the newest first.
            dir.resolve("review-draft-${System.currentTimeMillis()}.txt").writeText(reply)
            // Keeps only the ten newest saved replies.
            dir.useDirectoryEntries { entries ->
                entries.filter { it.fileName.name.startsWith("review-draft-") }
                    .sortedDescending()
                    .drop(10)
                    .forEach(Path::deleteIfExists)
            }
        }
        // Failure to keep the reply is not fatal.
    }

    // Reviews the parts three at a time. A stop from the AI ends the run; otherwise a failed
    // part becomes a placeholder unless every part failed.
    private suspend fun reviewParts(
        parts: List<ReviewChunk>,
        progress: RunProgress,
        review: suspend (ReviewChunk) -> ReviewPart,
    ): List<ReviewPart> {
        // Every part gets its coroutine at once, but only three hold a permit and call review at
        // any time.
        val semaphore = Semaphore(3)
        val results = coroutineScope {
            parts.map { part ->
                async {
                    try {
                        // A failure is caught inside each async, so one failing part neither
                        // cancels its siblings nor the enclosing scope.
                        Result.success(semaphore.withPermit { review(part) })
                    } catch (e: CancellationException) {
                        // Cancellation is rethrown rather than stored, so a cancelled run is never
                        // turned into placeholder parts.
                        throw e
                    } catch (e: Exception) {
                        Result.failure(e)
                    }
                }
            }.awaitAll()
        }
        // When several parts hit a stop, the first one in part order is chosen.
        val stop = results.mapNotNull { it.exceptionOrNull() }
            .firstOrNull {
                // The model call reports a refused sign-in as an ApiException, the AI switch as an
                // AiUnavailableException.
                val code = (it as? AiUnavailableException)?.code ?: (it as? ApiException)?.code
                code == "AI_STOPPED" || code == "AI_OFF" || code == "AI_PROVIDER_AUTH"
            }
        // Placeholders are returned only when no stop occurred and at least one part succeeded.
        // Results keep part order, so index matches parts.
        if (stop == null && !results.all { it.isFailure }) {
            return results.mapIndexed { index, result ->
                result.getOrElse { error ->
                    progress.incrementFailures()
                    // An ApiException or AiUnavailableException supplies its message; any other error
                    // shows only its class name.
                    val message = (error as? ApiException)?.message
                        ?: if (error is AiUnavailableException) error.message else error::class.simpleName
                    // The index passed is 0-based. orEmpty covers an error class that has no
                    // simple name.
                    ReviewPart.partFailed(index, parts.size, parts[index].files.size, message.orEmpty())
                }
            }
        }
        // When no stop was found, every part failed, so the first part's error is thrown.
        throw stop ?: results.first().exceptionOrNull()!!
    }

    private suspend fun saveDraft(
        request: DraftReviewRequest,
        plan: ReviewPlan,
        verdict: String,
        summary: String,
        result: DraftReviewResult,
        omitted: List<String>,
        sections: List<ReviewPart>,
        requirementVerdicts: List<RequirementVerdictResponse>,
    ) {
        // The draft is keyed by the plan context's owner and repo.
        val target = plan.context
        // The lock covers both the read of the existing draft and the store, so two saves cannot
        // interleave and drop each other's changes.
        lock.withLock {
            InterruptibleIo.runInterruptibly(drafts) { store ->
                val existing = store.findDraft(target.owner, target.repo)
                // Tested notes found in the previous draft's summary are carried into the new
                // body.
                val testedNotes = existing?.summary?.let { ReviewSummary.extractTestedNotes(it) }
                val body = ReviewSummary.mergeReviewSections(summary.trim(), testedNotes)
                // A verdict with no entry in eventNames is stored as "comment".
                val event = verdict.takeIf { ReviewDraftMapper.eventNames.containsKey(it) } ?: "comment"
                // A review of a file subset keeps the earlier walk steps of the files it left out.
                val kept = if (plan.scopeFiles == null) {
                    // A full review replaces the whole walkthrough.
                    emptyList()
                } else {
                    // The new steps for the scoped files are appended after these kept steps
                    // below.
                    existing?.walk.orEmpty().filter { step -> !plan.scopeFiles.contains(step.file) }
                }
                // The scope files are passed along with the draft, and the comments are stored
                // beside it rather than inside it.
                store.storeDraft(
                    target.owner,
                    target.repo,
                    plan.scopeFiles,
                    Draft(
                        body,
                        event,
                        request.pullRequest,
                        null,
                        null,
                        ai.settings().model,
                        plan.cases.size,
                        plan.threads.size,
                        System.currentTimeMillis(),
                        plan.strictness.id,
                        plan.personas.map { it.id },
                        result.totalCount,
                        result.notes,
                        omitted,
                        kept + WalkthroughBuilder.attachComments(
                            sections.flatMap { it.walkSteps },
                            plan.fileDiffs,
                            result.comments,
                        ),
                        ai.settings().provider,
                        requirementVerdicts,
                    ),
                    result.comments,
                )
            }
        }
    }
}
