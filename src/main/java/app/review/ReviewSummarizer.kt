/*
 * Produces one summary for a review split into parts. A single part's summary is returned as is.
 * Otherwise a prompt built from every part's summary and walk steps, plus the comments and
 * coverage gaps, goes through a usage-tracking model call, and the trimmed reply text is returned.
 * An empty parts list also takes the model path.
 */
package app.review

import com.altatix.ai.ModelUse
import com.altatix.codereview.draft.summary.ReviewSummary
import com.altatix.codereview.store.DraftComment
import dev.langchain4j.data.message.SystemMessage
import dev.langchain4j.data.message.UserMessage
import dev.langchain4j.model.chat.request.ChatRequest
import java.util.concurrent.CancellationException

class ReviewSummarizer(private val client: AiClient) {
    // Fold the parts' summaries into one with a model call. Single-part reviews
    // skip the call outright (their summary is the answer), and any failure falls
    // back to the joined parts' summaries.
    suspend fun summarize(
        title: String,
        parts: List<ReviewPart>,
        comments: List<DraftComment>,
        coverageGaps: List<String>,
        onUsage: (ModelUse) -> Unit,
    ): String {
        if (parts.size == 1) return parts[0].review.summary.trim()
        return try {
            callModel {
                val request = ChatRequest.builder()
                    .messages(
                        SystemMessage.from(ReviewDraftPrompt.getSummarySystemPrompt()),
                        UserMessage.from(PromptFence.wrap(
                            ReviewSummary.summarizeReview(
                                title,
                                parts.map { it.review.summary },
                                parts.flatMap { it.walkSteps },
                                comments,
                                coverageGaps,
                            ),
                            "review-parts",
                        )),
                    ).build()
                // A reply with null or blank text yields an empty summary, not the joined
                // fallback, because no exception is thrown.
                UsageTrackingModel(client, onUsage)
                    .complete("review-draft", request)
            }.aiMessage().text().orEmpty().trim()
        } catch (e: CancellationException) {
            // Rethrown so coroutine cancellation still propagates; the generic catch below would
            // otherwise swallow it into the fallback.
            throw e
        } catch (e: Exception) {
            // Degrades, never fails the review.
            parts.joinToString("\n\n") { it.review.summary.trim() }
        }
    }
}
