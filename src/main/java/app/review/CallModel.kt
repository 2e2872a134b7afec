/*
 * Wraps a suspending model call in a retry loop that allows three attempts in total. Each retry
 * waits one second times the attempt number. Any other failure of the model library is mapped at
 * once to an ApiException with its own code and HTTP-style status.
 */
package app.review

import dev.langchain4j.exception.AuthenticationException
import dev.langchain4j.exception.LangChain4jException
import dev.langchain4j.exception.RetriableException
import kotlinx.coroutines.delay
import kotlin.coroutines.cancellation.CancellationException

/** Attempts of one model call when the provider reports a passing failure. */
private const val MODEL_ATTEMPTS = 3

/**
 * Runs one model call. A passing failure of the provider (rate limit, timeout, server error) is
 * tried again after a pause; what still fails, and any other failure of the model library, becomes
 * an [ApiException]. Cancellation and the library's own errors pass through unchanged.
 */
suspend fun <T> callModel(block: suspend () -> T): T {
    var attempt = 1
    while (true) {
        try {
            return block()
        } catch (error: CancellationException) {
            // Rethrown before the other cases so a cancelled coroutine is never retried or
            // wrapped.
            throw error
        } catch (error: RetriableException) {
            if (attempt >= MODEL_ATTEMPTS) {
                throw ApiException(
                    "AI_UNAVAILABLE",
                    "The model did not answer: ${error.message.orEmpty().take(300)}",
                    status = 503,
                )
            }
            // Pauses 1 s after the first failure and 2 s after the second; a third failure throws
            // with status 503.
            delay(1_000L * attempt)
            attempt++
        } catch (error: AuthenticationException) {
            // Credential refusals get their own code and 401, and the provider's message is not
            // passed on.
            throw ApiException(
                "AI_PROVIDER_AUTH",
                "The model provider refused the credentials. Check the AI settings.",
                status = 401,
            )
        } catch (error: LangChain4jException) {
            // The message is cut to 300 characters so long provider errors stay short in the
            // response.
            throw ApiException("AI_FAILED", "The model call failed: ${error.message.orEmpty().take(300)}", status = 502)
        }
    }
}
