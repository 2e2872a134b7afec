package app.review

import com.altatix.client.response.DraftLogLine
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

/**
 * A thread-safe log of a review, kept as structured lines and capped at [MAX_LINES].
 * [onChange] is called after every line that is accepted.
 */
class ReviewLog(private val onChange: () -> Unit = {}) {
    private val lock = ReentrantLock()
    private val lines = ArrayList<DraftLogLine>()
    private var overflowed = false

    /** Record one line. Once the cap is reached, one marker line is added and later lines are dropped. */
    fun append(kind: String, text: String, chunk: Int? = null, file: String? = null, line: Int? = null, meta: String? = null, parent: String? = null) {
        // accepted is decided under the lock so that onChange can run after it is released.
        val accepted = lock.withLock {
            when {
                overflowed -> false
                // At the cap, the marker takes one extra slot, so the log stops at MAX_LINES + 1
                // lines.
                lines.size >= MAX_LINES -> {
                    overflowed = true
                    // Line numbers are 1-based and equal the list position plus one.
                    lines.add(DraftLogLine(lines.size + 1, System.currentTimeMillis(), null, "info", MARKER))
                    true
                }
                else -> {
                    lines.add(DraftLogLine(lines.size + 1, System.currentTimeMillis(), chunk, kind, text, file, line, meta, parent))
                    true
                }
            }
        }
        // Notify outside the lock.
        if (accepted) onChange()
    }

    /** A sink that records each line it receives under the given kind and checkpoint. */
    fun sinkFor(checkpoint: Int?, kind: String): LineWrapper = LineWrapper { line -> append(kind, line, checkpoint) }

    /** Every line recorded so far, in order. */
    fun allLines(): List<DraftLogLine> = lock.withLock { lines.toList() }

    /** The lines from index [seq] on, in order. */
    fun linesFrom(seq: Int): List<DraftLogLine> = lock.withLock {
        // seq is a 0-based index, and a negative seq is read as 0. The slice is copied so that
        // later appends do not show through.
        if (seq >= lines.size) emptyList() else lines.subList(seq.coerceAtLeast(0), lines.size).toList()
    }

    private companion object {
        private const val MAX_LINES = 20_000
        private const val MARKER = "The log keeps $MAX_LINES lines; what the review does after this is not shown here."
    }
}
