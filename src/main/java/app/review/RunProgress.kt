/*
 * Holds the live state of one review run: progress counters, model usage totals, status text, the
 * coroutine job and nested event and transcript logs. Most mutations go through touch, which
 * stamps updatedAt and bumps a version StateFlow that observers can collect. Only the message,
 * done flag and the finished and total counts also call the constructor's onChange.
 */
package app.review

import com.altatix.ai.ModelUse
import java.util.UUID
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

class RunProgress(
    val cases: List<String> = emptyList(),
    val base: String = "",
    val head: String = "",
    private val onChange: () -> Unit = {},
) {
    val runId: String = UUID.randomUUID().toString()
    // Its value only counts changes; observers compare versions rather than reading meaning from
    // the number.
    private val version = MutableStateFlow(0L)
    val versionFlow: StateFlow<Long> = version.asStateFlow()

    @Volatile
    var updatedAt: Long = System.currentTimeMillis()
        private set

    private fun touch() {
        updatedAt = System.currentTimeMillis()
        version.update { it + 1 }
    }

    // Starts at 1, so finished divided by total cannot divide by zero before setTotal runs.
    private val totalCount = AtomicInteger(1)

    val total: Int
        get() = totalCount.get()

    private val finishedCount = AtomicInteger(0)

    val finished: Int
        get() = finishedCount.get()

    private val linesReadCount = AtomicInteger(0)

    val linesRead: Int
        get() = linesReadCount.get()

    private val failureCount = AtomicInteger(0)

    val failures: Int
        get() = failureCount.get()

    @Volatile
    var job: Job? = null

    val isCancelled: Boolean
        get() = job?.isCancelled == true

    fun cancelJob() {
        job?.cancel()
    }

    val startedAt: Long = System.currentTimeMillis()

    // These public atomics are normally advanced through recordUsage; incrementing them directly
    // skips touch, so observers of versionFlow see no change.
    val calls = AtomicInteger(0)

    val inputTokens = AtomicLong(0)

    val outputTokens = AtomicLong(0)

    val elapsedMillis = AtomicLong(0)

    @Volatile
    var finishedAt: Long? = null
        set(value) {
            field = value
            touch()
        }

    // Both logs report through touch alone, so their additions bump the version but never reach
    // onChange.
    val draftEvents = DraftEventLog { touch() }

    val transcript = ReviewLog { touch() }

    @Volatile
    var activity: String = "Reading the cases, threads and diff"
        set(value) {
            field = value
            touch()
        }

    @Volatile
    var comments = 0

    @Volatile
    var lastMessage: String? = null
        set(value) {
            field = value
            touch()
            // onChange fires only for lastMessage, isDone, finished and total; other updates only
            // touch.
            onChange()
        }

    @Volatile
    var isDone = false
        set(value) {
            field = value
            touch()
            onChange()
        }

    fun incrementFinished() {
        finishedCount.incrementAndGet()
        touch()
        onChange()
    }

    fun setTotal(value: Int) {
        totalCount.set(value)
        touch()
        onChange()
    }

    fun addLines(count: Int) {
        // Adds count to the running total, so negative counts lower it.
        linesReadCount.addAndGet(count)
        touch()
    }

    fun incrementFailures() {
        failureCount.incrementAndGet()
        touch()
    }

    // Adds one model call's input and output tokens and elapsed time to the running sums and
    // counts the call.
    fun recordUsage(usage: ModelUse) {
        calls.incrementAndGet()
        inputTokens.addAndGet(usage.inputTokens)
        outputTokens.addAndGet(usage.outputTokens)
        elapsedMillis.addAndGet(usage.millis)
        touch()
    }
}
