package app.review

import com.altatix.codereview.github.PullHeadMoved
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

/**
 * Remembers the head SHA last recorded per `repository#number` and per branch, and emits a
 * [PullHeadMoved] on [headMoves] whenever a recorded head changes.
 */
class PullHeadTracker {
    private val headByPull = ConcurrentHashMap<String, String>()
    private val headByBranch = ConcurrentHashMap<String, String>()

    /** Previous head SHA to the head that replaced it. */
    private val movedFrom = ConcurrentHashMap<String, String>()

    /**
     * There is no replay and the buffer holds 16 events. When it is full the oldest event is
     * dropped, so tryEmit never fails and recordHead never suspends, but slow collectors can miss
     * moves.
     */
    private val headMovedEvents =
        MutableSharedFlow<PullHeadMoved>(
            replay = 0,
            extraBufferCapacity = 16,
            onBufferOverflow = BufferOverflow.DROP_OLDEST,
        )
    val headMoves: SharedFlow<PullHeadMoved> = headMovedEvents.asSharedFlow()

    /**
     * Records a head. A different head than the one last recorded for the same
     * `repository#number` is remembered as a move and emitted on [headMoves].
     */
    fun recordHead(repository: String, number: Int, branch: String, head: String) {
        // put returns the head previously stored for this pull in the same atomic step.
        val previous = headByPull.put("$repository#$number", head)
        headByBranch[branch] = head
        // A first record, or the same head recorded again, is not a move.
        if (previous != null && previous != head) {
            movedFrom[previous] = head
            headMovedEvents.tryEmit(PullHeadMoved(repository, number, branch, previous, head))
        }
    }

    /**
     * The head [sha] has moved to, following up to 64 recorded moves; when it never
     * moved, the head last recorded for the branch [ref] (or its part after the first '/').
     * Null when nothing is known or the result is [sha] itself.
     */
    fun resolveHead(ref: String, sha: String): String? {
        var current = sha
        var hops = 0
        // The hop limit bounds the walk if recorded moves form a cycle, such as A to B and B to A.
        while (hops < 64) {
            current = movedFrom[current] ?: break
            hops++
        }
        val headSha =
            if (hops > 0) {
                current
            } else {
                headByBranch[ref] ?: headByBranch[ref.substringAfter('/')]
            }
        // A chain that leads back to [sha] yields null.
        return headSha.takeIf { it != sha }
    }

}
