package app.review;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.CoroutineContext;
import kotlin.jvm.functions.Function1;

import kotlinx.coroutines.Dispatchers;
import kotlinx.coroutines.InterruptibleKt;

/**
 * Holds static helpers only.
 */
public final class InterruptibleIo {
    // Run the review store's blocking work on the IO dispatcher, interruptibly, so cancelling the
    // coroutine unblocks the call instead of waiting it out.
    public static final <T> Object runInterruptibly(ReviewStore store, Function1<? super ReviewStore, ? extends T> block, Continuation<? super T> continuation) {
        // Cancelling interrupts the blocked thread, so the block must tolerate
        // InterruptedException or interrupted IO.
        return InterruptibleKt.runInterruptible((CoroutineContext) Dispatchers.getIO(), () -> invokeBlock(block, store), continuation);
    }

    private static final <T> T invokeBlock(Function1<? super ReviewStore, ? extends T> block, ReviewStore store) {
        return block.invoke(store);
    }
}
