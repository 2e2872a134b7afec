/*
 * Runs a suspending block and returns null on any exception except cancellation, which is
 * rethrown.
 */
package app.review

import java.util.concurrent.CancellationException

suspend fun <T> callSuspending(block: suspend () -> T): T? = try {
    block()
} catch (error: CancellationException) {
    throw error
} catch (ignored: Exception) {
    null
}
