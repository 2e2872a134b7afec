/*
 * A coroutine context element names a task, and runTracked stamps wall-clock start and end times
 * on it. runTask only opens a structured scope and records nothing.
 */
package app.review

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.coroutineContext

/** Names the task a coroutine works on; [runTracked] records when it started and ended. */
class TaskContext(val name: String, val detail: String) : AbstractCoroutineContextElement(Key) {
    /**
     * Both stamps are volatile, so a thread other than the one running the task sees the latest
     * value. Only start and finish set them.
     */
    @Volatile
    var startedAt: Long? = null
        private set

    @Volatile
    var finishedAt: Long? = null
        private set

    internal fun start() {
        startedAt = System.currentTimeMillis()
    }

    internal fun finish() {
        finishedAt = System.currentTimeMillis()
    }

    companion object Key : CoroutineContext.Key<TaskContext>
}

/** Runs [block] as one task: its child coroutines end, or are cancelled, with it. */
suspend fun <T> runTask(block: suspend CoroutineScope.() -> T): T = coroutineScope(block)

/** Runs [block], recording its start and end on the current [TaskContext], if there is one. */
suspend fun <T> runTracked(block: suspend CoroutineScope.() -> T): T {
    val task = coroutineContext[TaskContext]
    // When the context holds no TaskContext, the block still runs, untimed.
    task?.start()
    try {
        return coroutineScope(block)
    } finally {
        task?.finish()
    }
}
