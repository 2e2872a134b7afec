/*
 * Holds one background static analysis as a Deferred report, so the review can wait on it for a
 * bounded time and drop it once it is no longer wanted.
 */
package app.review

import com.altatix.staticanalysis.AnalysisReport
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.withTimeoutOrNull
import java.time.Duration

/**
 * The static analyzers running over one change beside the review. The report is awaited with a
 * timeout: null means it did not arrive in time. A failed analysis reads as a report of that
 * failure.
 */
class AnalysisJob private constructor(private val report: Deferred<AnalysisReport>) {

    suspend fun awaitReport(timeout: Duration): AnalysisReport? =
        withTimeoutOrNull(timeout.toMillis()) {
            // A CancellationException while the report itself is not cancelled belongs to the
            // waiter, the timeout included, so it is rethrown and withTimeoutOrNull gives null. A
            // cancelled or failed report becomes a report with one failure.
            runCatching { report.await() }.getOrElse { error ->
                if (error is kotlinx.coroutines.CancellationException && !report.isCancelled) throw error
                AnalysisReport(failed = listOf(error.message ?: error::class.java.simpleName))
            }
        }

    /**
     * The analysis runs in its own scope, so a timed-out wait leaves it running; only cancel stops
     * it.
     */
    fun cancel() = report.cancel()

    companion object {
        /** Starts [changeSet]'s analyzers on [request] in the background. */
        fun start(changeSet: AnalyzerSet, request: AnalysisRequest): AnalysisJob =
            AnalysisJob(CoroutineScope(SupervisorJob() + Dispatchers.IO).async { changeSet.analyze(request) })
    }
}
