/*
 * Runs at most one health scan at a time in the background and exposes its progress for polling.
 * start launches the scan, and the scan's callbacks write progress into an atomic reference that
 * the progress getter reads without locking. cancel marks the run as cancelled and stops the job.
 * Both methods are synchronized, so checking the current job and replacing it cannot interleave.
 */
package app.review

import com.altatix.client.response.ScanProgressResponse
import com.altatix.codereview.health.HealthScan

import java.nio.file.Path
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicReference

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

class ScanController(
    private val scan: HealthScan?,
    private val folderProvider: () -> Path?,
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default),
) {
    private val progressRef = AtomicReference(IDLE)
    /**
     * The job is only read and written inside the synchronized methods.
     */
    private var job: Job? = null

    val progress: ScanProgressResponse get() = progressRef.get()

    @Synchronized
    fun start(): ScanProgressResponse {
        val current = job
        // If a scan is still running, start returns its progress instead of launching a second
        // one.
        if (current != null && current.isActive) return progress
        // These checks run before progress is reset, so a refused start leaves the previous status
        // in place.
        val scan = scan ?: throw HttpError("SCAN_UNAVAILABLE", "Scans are not kept in this build.", 501)
        val root = folderProvider() ?: throw HttpError("SCAN_NO_FOLDER", "Open a folder to scan.", 409)
        // Progress is reset before the launch, so a poll made right after start sees "running" and
        // not the last run's result.
        progressRef.set(ScanProgressResponse("running", 0, 0))
        job =
            scope.launch {
                try {
                    val outcome =
                        scan.scan(root) { done, total ->
                            progressRef.set(ScanProgressResponse("running", done, total))
                        }
                    progressRef.set(ScanProgressResponse("done", outcome.files, outcome.files))
                } catch (e: CancellationException) {
                    // The status keeps the last counts, and the exception is rethrown so the
                    // coroutine still ends as cancelled.
                    progressRef.updateAndGet { ScanProgressResponse("cancelled", it.done, it.total) }
                    throw e
                } catch (e: Exception) {
                    // Other failures are caught and not rethrown. The message falls back to the
                    // exception's class name.
                    progressRef.updateAndGet {
                        ScanProgressResponse("failed", it.done, it.total, e.message ?: e::class.simpleName)
                    }
                }
            }
        return progress
    }

    @Synchronized
    fun cancel(): ScanProgressResponse {
        val current = job
        if (current != null && current.isActive) {
            // The status is set before the cancel, so a poll sees "cancelled" while the coroutine
            // is still unwinding.
            progressRef.updateAndGet { ScanProgressResponse("cancelled", it.done, it.total) }
            current.cancel()
        }
        return progress
    }

    companion object {
        /**
         * This is the status reported before the first start.
         */
        private val IDLE = ScanProgressResponse("none", 0, 0)
    }
}
