/*
 * Chooses a failure's user-facing text: the message of an ApiException or AiUnavailableException,
 * else the default, which is also used when that message is null.
 */
package app.review

/** The message a user may read for a failure: the text of the app's own errors, else a fallback. */
object ErrorMessages {
    fun messageOf(error: Throwable, default: String): String =
        (error as? ApiException)?.message ?: (error as? AiUnavailableException)?.message ?: default
}
