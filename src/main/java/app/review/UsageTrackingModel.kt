/*
 * Wraps one model call to time it and report its usage.
 */
package app.review

import com.altatix.ai.ModelUse
import dev.langchain4j.model.chat.request.ChatRequest
import dev.langchain4j.model.chat.response.ChatResponse

/**
 * Calls the model through [client], with the shared retry on passing failures, and reports each
 * call's time and token counts to [onUsage].
 */
class UsageTrackingModel(
    private val client: AiClient,
    private val onUsage: (ModelUse) -> Unit,
) {
    suspend fun complete(purpose: String, request: ChatRequest): ChatResponse {
        val started = System.currentTimeMillis()
        // started is taken before callModel, so millis covers the whole call, retries included.
        val response = callModel { client.chat(purpose, request) }
        val usage = response.tokenUsage()
        // Missing token usage counts as zero. The model name falls back from the response, to the
        // request, to the configured settings.
        onUsage(
            ModelUse(
                purpose = purpose,
                millis = System.currentTimeMillis() - started,
                inputTokens = usage?.inputTokenCount()?.toLong() ?: 0L,
                outputTokens = usage?.outputTokenCount()?.toLong() ?: 0L,
                model = response.modelName() ?: request.modelName() ?: client.settings().model,
            ),
        )
        return response
    }
}
