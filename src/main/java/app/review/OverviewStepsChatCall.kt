/*
 * Holds one pre-built chat request and sends it through the AI client, under a fixed purpose name,
 * when send is called.
 */
package app.review

import dev.langchain4j.model.chat.request.ChatRequest
import dev.langchain4j.model.chat.response.ChatResponse

internal class OverviewStepsChatCall(
    private val client: AiClient,
    private val request: ChatRequest?,
    ) {
	suspend fun send(): ChatResponse {
		// Throws NullPointerException when request is null; sent as "review-overview-steps".
		return client.chat("review-overview-steps", request!!)
	}
}
