/*
 * Tracks long-running work in one process-wide registry. begin stores a Work under a new
 * JobHandle, and the first ending call on that handle removes it again. As a result, running lists
 * exactly the work that has not yet ended.
 */
package app.review

import com.altatix.notification.Work
import java.util.concurrent.ConcurrentHashMap

/**
 * Keeps the library's long-running work (scans, health comparisons, posting, drafts) while it runs,
 * so the host can show what is going on. [begin] registers one piece of work; its [JobHandle] ends
 * it once, as completed, cancelled or failed.
 */
class AnalysisTracker {
    /**
     * Keyed by handle identity, since JobHandle does not override equals, so two begins of the
     * same Work make two entries.
     */
    private val running = ConcurrentHashMap<JobHandle, Work>()

    /** Registers [work] as running until its handle ends it. */
    fun begin(work: Work): JobHandle {
        val handle = JobHandle(work) { running.remove(it) }
        running[handle] = work
        return handle
    }

    /** The work begun and not yet ended. */
    fun running(): List<Work> = running.values.toList()

    companion object {
        // This one instance is behind current, shared, default and create; a tracker built with
        // the constructor is a separate registry that they never return.
        private val process = AnalysisTracker()

        /** The tracker of this process; [shared], [default] and [create] return the same one. */
        fun current(): AnalysisTracker = process

        fun shared(): AnalysisTracker = process

        fun default(): AnalysisTracker = process

        fun create(): AnalysisTracker = process
    }
}

/** One piece of tracked work. The first of [complete], [cancel] and [fail] ends it; later calls are ignored. */
class JobHandle internal constructor(
    val work: Work,
    private val onEnd: (JobHandle) -> Unit,
) {
    enum class State { RUNNING, COMPLETED, CANCELLED, FAILED }

    @Volatile
    var state: State = State.RUNNING
        private set

    /** The closing message: the summary of a completed job or the error of a failed one. */
    @Volatile
    var message: String? = null
        private set

    fun complete(summary: String) = end(State.COMPLETED, summary)

    /** The same as [complete]. */
    fun finish(summary: String) = end(State.COMPLETED, summary)

    fun cancel() = end(State.CANCELLED, null)

    fun fail(error: String) = end(State.FAILED, error)

    /**
     * Synchronized, so when ends race only the first one changes state and calls onEnd. For
     * example, complete("done") then fail("x") leaves the state COMPLETED with the message "done".
     */
    @Synchronized
    private fun end(state: State, message: String?) {
        if (this.state != State.RUNNING) return
        this.state = state
        this.message = message
        onEnd(this)
    }
}
