package app.review

import com.altatix.client.response.DraftLogLine
import com.altatix.codereview.store.ReviewRun
import java.util.concurrent.ConcurrentHashMap

/** In-memory [ReviewRunStore]. */
class InMemoryRunStore : ReviewRunStore {
    /**
     * Keyed by run id alone, so lookups by id must also check workspace and range.
     */
    private val runs = ConcurrentHashMap<String, ReviewRun>()

    override fun saveRun(run: ReviewRun) {
        // Saving a run with an id already present overwrites that run whole.
        runs[run.id] = run
    }

    // Only a still-running run takes a new log tail.
    override fun updateLog(id: String, log: List<DraftLogLine>) {
        // An unknown id is ignored, and a run whose state has left "running" keeps its last log.
        runs.computeIfPresent(id) { _, r -> if (r.state == "running") r.copy(log = log) else r }
    }

    // Rewrites the live row with the given run's end state, counters and log.
    override fun updateRun(id: String, run: ReviewRun) {
        // Only the listed fields are taken from the given run, and an unknown id is ignored.
        runs.computeIfPresent(id) { _, r ->
            r.copy(
                endedAt = run.endedAt,
                state = run.state,
                comments = run.comments,
                calls = run.calls,
                inputTokens = run.inputTokens,
                outputTokens = run.outputTokens,
                log = run.log,
            )
        }
    }

    // Attaches the test state and log to the newest run of (workspace, range); false when there is none.
    override fun saveTestResult(
        workspace: String,
        range: String,
        testState: String,
        log: List<DraftLogLine>,
    ): Boolean {
        // listRuns puts the latest startedAt first.
        val latest = listRuns(workspace, range).firstOrNull() ?: return false
        runs.computeIfPresent(latest.id) { _, r -> r.copy(testState = testState, testLog = log) }
        return true
    }

    /**
     * Newest first, with log and test log blanked; use findRun for the full record.
     */
    override fun listRuns(workspace: String, range: String): List<ReviewRun> =
        runs.values
            .filter { it.workspace == workspace && it.range == range }
            .sortedWith(compareBy<ReviewRun> { it.startedAt }.reversed())
            .map { it.copy(log = emptyList(), testLog = emptyList()) } // light list without logs and test logs

    /**
     * A matching id under another workspace or range yields null.
     */
    override fun findRun(workspace: String, range: String, id: String): ReviewRun? =
        runs[id]?.takeIf { it.workspace == workspace && it.range == range }

    // Removes the run when it belongs to (workspace, range); true when something was removed.
    override fun deleteRun(workspace: String, range: String, id: String): Boolean =
        runs[id]?.takeIf { it.workspace == workspace && it.range == range }?.let { runs.remove(id) != null } ?: false
}
