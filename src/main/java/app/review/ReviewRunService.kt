package app.review

import com.altatix.client.response.DraftLogLine
import com.altatix.client.response.ReviewRunResponse
import com.altatix.codereview.store.ReviewRun

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible

/** read and maintain the kept review run history */
class ReviewRunService(
    private val source: ReviewService,
    private val manager: DraftManager,
    private val settings: ReviewSettings,
) {
    /** the kept runs for a range */
    suspend fun listRuns(base: String, head: String): List<ReviewRunResponse> {
        // Storage is keyed by the loaded target's owner and repo, not the raw arguments.
        val target = source.loadReview(base, head)
        val runs = onIo { settings.store.listRuns(target.owner, target.repo) }
        return runs.map { toResponse(target, it) }
    }

    /** one kept run for a range */
    suspend fun getRun(base: String, head: String, runId: String): ReviewRunResponse {
        val target = source.loadReview(base, head)
        // A run missing from storage becomes a 404.
        val run = onIo { settings.store.findRun(target.owner, target.repo, runId) } ?: throw runNotFound()
        return toResponse(target, run)
    }

    /** delete a run unless it is still running, then return the kept runs */
    suspend fun deleteRun(base: String, head: String, runId: String): List<ReviewRunResponse> {
        val target = source.loadReview(base, head)
        // Only the unfinished draft's run is refused with a 409; finished or absent drafts allow
        // deletion.
        if (currentDraftId(target) == runId) {
            throw ApiException("RUN_RUNNING", "This review is still running. Stop it before deleting its log.", 409)
        }
        val removed = onIo { settings.store.deleteRun(target.owner, target.repo, runId) }
        // When deleteRun reports nothing removed, this is a 404, not a silent success.
        if (!removed) throw runNotFound()
        // The caller gets the refreshed list, without the removed run.
        return listRuns(base, head)
    }

    /** attach a test state and log to the range's newest run */
    suspend fun saveTestResult(
        base: String,
        head: String,
        testState: String,
        log: List<DraftLogLine>,
    ) {
        val target = source.loadReview(base, head)
        onIo { settings.store.saveTestResult(target.owner, target.repo, testState, log) }
    }

    /** the live draft behind this range, or null once it has finished */
    private fun currentDraftId(target: ReviewTarget): String? {
        // No draft and a finished draft both mean no run is live.
        val draft = manager.findDraft(target) ?: return null
        return if (draft.isDone) null else draft.runId
    }

    /**
     * A run stored as "running" that is not the live draft is reported as "interrupted"; the draft
     * lookup repeats for every run converted.
     */
    private fun toResponse(target: ReviewTarget, run: ReviewRun): ReviewRunResponse = ReviewRunResponse(
        id = run.id,
        startedAt = run.startedAt,
        endedAt = run.endedAt,
        state = if (run.state == "running" && run.id != currentDraftId(target)) "interrupted" else run.state,
        provider = run.provider,
        model = run.model,
        comments = run.comments,
        calls = run.calls,
        inputTokens = run.inputTokens,
        outputTokens = run.outputTokens,
        testState = run.testState,
        log = run.log,
        testLog = run.testLog,
    )

    private fun runNotFound() =
        ApiException("RUN_NOT_FOUND", "That review run is not kept for this range.", 404)

    /** run blocking storage work on the IO dispatcher, interruptible on cancellation */
    private suspend fun <T> onIo(block: () -> T): T = runInterruptible(Dispatchers.IO) { block() }
}
