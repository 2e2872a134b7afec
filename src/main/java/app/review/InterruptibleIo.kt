package app.review

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible

/**
 * Holds static helpers only.
 */
object InterruptibleIo {
    // Run the review store's blocking work on the IO dispatcher, interruptibly, so cancelling the
    // coroutine unblocks the call instead of waiting it out.
    suspend fun <T> runInterruptibly(store: ReviewStore, block: (ReviewStore) -> T): T =
        // Cancelling interrupts the blocked thread, so the block must tolerate
        // InterruptedException or interrupted IO.
        runInterruptible(Dispatchers.IO) { block(store) }
}

/** [InterruptibleIo.runInterruptibly], called without the object's name. */
suspend fun <T> runInterruptibly(store: ReviewStore, block: (ReviewStore) -> T): T =
    InterruptibleIo.runInterruptibly(store, block)
