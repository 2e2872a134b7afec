package app.review

import com.altatix.client.response.DraftProgressResponse
import com.altatix.client.response.DraftUsageResponse
import com.altatix.codereview.draft.ActiveDraftSnapshot
import com.altatix.codereview.store.ReviewRun
import com.altatix.notification.Link
import com.altatix.notification.Work
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.conflate
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.getAndUpdate
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.transformLatest
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Creates, tracks and streams background AI drafting runs and their comments. */
class DraftManager(
    private val store: ReviewStore,
    private val aiClient: AiClient,
    private val settings: ReviewSettings,
) {
    private val drafts = MutableStateFlow<Map<String, RunProgress>>(emptyMap())
    private val revision = MutableStateFlow(0L)
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    private fun bump() {
        revision.update { it + 1L }
    }

    /** The tracked drafting run for the PR, or null when none is tracked. */
    fun findDraft(target: ReviewTarget): RunProgress? = drafts.value[keyOf(target)]

    /** Snapshots of the owner's tracked runs that have both a base and a head. */
    fun activeDrafts(owner: String): List<ActiveDraftSnapshot> {
        // The trailing '|' keeps owner "ab" from matching keys of owner "abc".
        val prefix = "$owner|"
        return drafts.value.entries.mapNotNull { (key, run) ->
            if (key.startsWith(prefix) && !run.base.isBlank() && !run.head.isBlank()) {
                // Order matters: an unfinished run is drafting whatever else is set, and a run
                // with a message counts as failed even if it was also cancelled.
                val status = when {
                    !run.isDone -> "drafting"
                    run.lastMessage != null -> "failed"
                    run.isCancelled -> "none"
                    else -> "ready"
                }
                ActiveDraftSnapshot(
                    run.base,
                    run.head,
                    status,
                    run.finished,
                    run.total,
                    run.comments,
                    run.updatedAt,
                )
            } else {
                null
            }
        }
    }

    /** Bumps after every visible run change. */
    fun revisionFlow(): Flow<Long> = revision

    /** Starts tracking a new run for the PR and returns it, cancelling any prior one. */
    fun startDraft(
        target: ReviewTarget,
        cases: List<String>,
        base: String,
        head: String,
    ): RunProgress {
        val run = RunProgress(cases, base, head, ::bump)
        // The new run is already in the map when the replaced one is cancelled, so watchers never
        // see a gap for this PR.
        putDraft(keyOf(target), run)?.cancelJob()
        return run
    }

    /**
     * Launches [block] for [run] in the background and closes the run out
     * when it ends, however it ends.
     */
    fun runDraft(
        run: RunProgress,
        target: ReviewTarget,
        base: String,
        head: String,
        block: suspend () -> Unit,
    ) {
        // With cases ["src/Foo.kt", "b.kt", "c.kt"] this gives "Review of Foo.kt and 2 more".
        val what = if (run.cases.isEmpty()) {
            "Review draft"
        } else {
            "Review of ${run.cases.first().substringAfterLast('/')}" +
                (if (run.cases.size > 1) " and ${run.cases.size - 1} more" else "")
        }
        val handle =
            settings.tracker.begin(Work("review-draft", what, target.owner, Link.of(base, head)))
        // Set only once the body begins; if the job is cancelled before it is dispatched, the
        // finally block never runs and the completion handler must cancel the work item instead.
        var started = false

        // The job starts lazily so that run.job is assigned before any code runs, and a stop
        // arriving right away can still cancel it.
        val job = scope.launch(
            CoroutineName("review-draft"),
            start = CoroutineStart.LAZY,
        ) {
            started = true
            // Record the run as it starts; store writes are best-effort and
            // never abort the run.
            runSafely {
                settings.store.saveRun(
                    ReviewRun(
                        run.runId,
                        target.owner,
                        target.repo,
                        run.startedAt,
                        provider = aiClient.currentConfig().provider,
                        model = aiClient.currentConfig().model,
                    ),
                )
            }

            val flusher = launch {
                var flushed = 0
                while (true) {
                    // Every 3 seconds the full transcript replaces the stored log, but only when
                    // its line count has changed since the last flush.
                    delay(3_000)
                    val lines = run.transcript.allLines()
                    if (lines.size != flushed) {
                        runSafely { settings.store.updateLog(run.runId, lines) }
                        flushed = lines.size
                    }
                }
            }

            try {
                block()
            } catch (e: CancellationException) {
                // Stopped; the finally block still closes the run out.
            } catch (e: ApiException) {
                run.lastMessage = e.message
            } catch (e: AiUnavailableException) {
                // AI_STOPPED still sets a message, so that run is closed out as failed with
                // "Stopped." rather than cancelled.
                run.lastMessage = if (e.code == "AI_STOPPED") "Stopped." else e.message
            } catch (e: Exception) {
                System.err.println("Review draft failed: ${e::class.simpleName}: ${e.message}")
                run.lastMessage = "Drafting failed (${e::class.simpleName})."
            } finally {
                // The final record written below carries the whole transcript, so periodic
                // flushing stops first.
                flusher.cancel()
                // Cancellation has usually already happened here, and without NonCancellable the
                // first suspension in completeDraft would throw and skip both the close-out and
                // the final record.
                withContext(NonCancellable) {
                    completeDraft(handle, target, run)
                    runSafely { settings.store.updateRun(run.runId, buildRun(target, run)) }
                }
            }
        }

        job.invokeOnCompletion {
            // Covers a run stopped before its body ran, where completeDraft was never reached.
            if (!started) handle.cancel()
            // This runs after the finally block, so a run still reports drafting while it is being
            // closed out.
            run.isDone = true
        }
        run.job = job
        job.start()
    }

    /** Cancels the in-flight drafting for the PR and drops the tracked run. */
    fun stopDraft(target: ReviewTarget) {
        putDraft(keyOf(target), null)?.cancelJob()
    }

    /** Progress frames for the PR's drafting, "none" when no run is tracked. */
    fun progressFlow(target: ReviewTarget): Flow<DraftProgressResponse> = flow {
        val key = keyOf(target)
        // Driven by the tracked run's version flow, so changes reach a
        // subscriber as they land.
        var runId: String? = null
        var onEvent = 0
        var onLine = 0

        // distinctUntilChanged compares run identity, so transformLatest switches streams only
        // when the tracked run is replaced or removed.
        drafts.map { drafts -> drafts[key] }
            .distinctUntilChanged()
            .transformLatest { run ->
                // Re-emits the run each time its version changes.
                val versions = run?.versionFlow
                if (run != null && versions != null) {
                    emitAll(versions.map { run })
                } else {
                    emitAll(flowOf<RunProgress?>(null))
                }
            }
            .conflate()
            .collect { run ->
            if (run == null) {
                runId = null
                emit(DraftProgressResponse("none"))
                return@collect
            }
            if (run.isDone) {
                runId = run.runId
                emit(DraftProgressResponse("ended", run.runId))
                return@collect
            }

            // A run other than the last one sent replaces the stream from its start.
            val fresh = run.runId != runId
            val events = if (fresh) run.draftEvents.sortedEvents else run.draftEvents.eventsSince(onEvent)
            val lines = run.transcript.linesFrom(if (fresh) 0 else onLine)
            runId = run.runId
            // When nothing new arrived, the cursor stays where it was; a fresh run with no events
            // yet starts at 0.
            onEvent = events.lastOrNull()?.seq ?: if (fresh) 0 else onEvent
            onLine = lines.lastOrNull()?.seq ?: if (fresh) 0 else onLine

            emit(
                DraftProgressResponse(
                    "drafting",
                    run.runId,
                    run.total,
                    run.finished,
                    run.activity,
                    run.cases,
                    run.total,
                    run.finished,
                    usageOf(run),
                    events,
                    fresh,
                    lines,
                ),
            )
            // This throttles frames to at most one per poll interval for each subscriber.
            delay(settings.pollIntervalMs)
        }
    }

    /** Live aggregate token/call usage for a run, folded into every frame. */
    fun usageOf(run: RunProgress): DraftUsageResponse =
        DraftUsageResponse(
            run.calls.get(),
            run.inputTokens.get(),
            run.outputTokens.get(),
            run.elapsedMillis.get(),
            run.startedAt,
            run.finishedAt,
            aiClient.currentConfig().model,
        )

    private fun putDraft(key: String, run: RunProgress?): RunProgress? {
        // getAndUpdate swaps the map atomically and returns the old map; indexing it gives the run
        // that was replaced or removed.
        val previous = drafts.getAndUpdate { map ->
            if (run == null) map - key else map + (key to run)
        }[key]
        bump()
        return previous
    }

    /**
     * Closes out the run's work item: cancelled, failed, or finished with a
     * count of the drafted comments.
     */
    private suspend fun completeDraft(
        handle: JobHandle,
        target: ReviewTarget,
        run: RunProgress,
    ) {
        val note = run.lastMessage
        when {
            run.isCancelled -> handle.cancel()
            note != null -> handle.fail(note)
            else -> {
                // A failed listing counts as no comments. For example, one comment gives "1
                // comment on main → feature."
                val drafted = runCatching {
                    InterruptibleIo.runInterruptibly(store) {
                        it.listDraftComments(target.owner, target.repo)
                    }
                }.getOrDefault(emptyList())
                run.comments = drafted.size
                val diff = "${target.review.base.label} → ${
                    if (target.hasNoHeadSha) "the working tree" else target.review.head.label
                }"
                handle.complete(
                    "${
                        if (drafted.isEmpty()) "No comments" else "${drafted.size} comment${
                            if (drafted.size == 1) ""
                            else "s"
                        }"
                    } on $diff.",
                )
            }
        }
    }

    /** The persisted record of a finished run, log included. */
    private fun buildRun(target: ReviewTarget, run: RunProgress): ReviewRun {
        val status = when {
            run.isCancelled -> "stopped"
            run.lastMessage != null -> "failed"
            else -> "finished"
        }
        // Comments are counted only for finished runs. A listing failure records 0.
        val comments = if (status == "finished") {
            runCatching {
                store.listDraftComments(target.owner, target.repo).size
            }.getOrDefault(0)
        } else {
            0
        }
        return ReviewRun(
            run.runId,
            target.owner,
            target.repo,
            run.startedAt,
            System.currentTimeMillis(),
            status,
            aiClient.currentConfig().provider,
            aiClient.currentConfig().model,
            comments,
            run.calls.get(),
            run.inputTokens.get(),
            run.outputTokens.get(),
            run.transcript.allLines(),
        )
    }

    /** Runs a store write, logging instead of throwing when it fails. */
    private fun runSafely(block: () -> Unit) {
        runCatching { block() }.exceptionOrNull()?.let { e ->
            System.err.println("Review run not kept: ${e::class.simpleName}: ${e.message}")
        }
    }

    private fun keyOf(target: ReviewTarget): String = "${target.owner}|${target.repo}"
}
