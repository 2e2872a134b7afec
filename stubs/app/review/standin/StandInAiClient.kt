// Stands in for the host's AI model behind app.review.AiClient (the caller of ReviewToolkit.create
// hands one in). No model runs: each request is answered by StandInReplies in the reply format its
// caller parses, composed from what the request itself holds. Whether AI is on, the provider and the
// model names are settings given to the constructor; token usage is counted from the text.
package app.review.standin

import app.review.AiClient
import app.review.AiUnavailableException
import app.review.ReviewSettings
import dev.langchain4j.data.message.AiMessage
import dev.langchain4j.data.message.ChatMessage
import dev.langchain4j.data.message.SystemMessage
import dev.langchain4j.data.message.ToolExecutionResultMessage
import dev.langchain4j.data.message.UserMessage
import dev.langchain4j.model.chat.ChatModel
import dev.langchain4j.model.chat.request.ChatRequest
import dev.langchain4j.model.chat.response.ChatResponse
import dev.langchain4j.model.output.FinishReason
import dev.langchain4j.model.output.TokenUsage
import java.util.concurrent.atomic.AtomicInteger

class StandInAiClient(
    /** Whether AI is on; when off, every call throws [AiUnavailableException] as a host with no provider would. */
    private val available: Boolean = true,
    private val provider: String = "stand-in",
    private val model: String = "stand-in-model",
    private val lightModel: String? = "stand-in-light",
    private val thinking: String = "default",
) : AiClient {
    private val calls = AtomicInteger()

    override suspend fun chat(kind: String, request: ChatRequest): ChatResponse =
        answer(kind, request, request.modelName() ?: model)

    override fun chatModel(tier: String): ChatModel {
        val name = if (tier == ReviewSettings.LIGHT) lightModel ?: model else model
        return object : ChatModel {
            override fun doChat(chatRequest: ChatRequest): ChatResponse =
                answer(null, chatRequest, chatRequest.modelName() ?: name)
        }
    }

    override fun settings(): AiClient.Settings = AiClient.Settings(available, provider, model, thinking, lightModel)

    private fun answer(kind: String?, request: ChatRequest, modelName: String): ChatResponse {
        if (!available) throw AiUnavailableException("AI_OFF", "AI is off in the stand-in's settings.")
        val messages = request.messages()
        val prompt = AiPrompt(
            kind = kind,
            system = messages.filterIsInstance<SystemMessage>().joinToString("\n") { it.text() },
            user = messages.filterIsInstance<UserMessage>().firstOrNull()?.let(::textOf).orEmpty(),
            toolNames = request.toolSpecifications().orEmpty().associate { spec ->
                spec.name() to spec.parameters()?.properties()?.keys.orEmpty()
            },
            hasToolResults = messages.any { it is ToolExecutionResultMessage },
            callNumber = calls.incrementAndGet(),
        )
        val message: AiMessage = StandInReplies.reply(prompt)
        val reply = message.text().orEmpty() + message.toolExecutionRequests().joinToString { it.arguments() }
        return ChatResponse.builder()
            .aiMessage(message)
            .modelName(modelName)
            .id("standin-${prompt.callNumber}")
            .tokenUsage(TokenUsage(tokens(messages.joinToString("\n", transform = ::textOf)), tokens(reply)))
            .finishReason(if (message.hasToolExecutionRequests()) FinishReason.TOOL_EXECUTION else FinishReason.STOP)
            .build()
    }

    private fun textOf(message: ChatMessage): String = when (message) {
        is SystemMessage -> message.text()
        is UserMessage -> if (message.hasSingleText()) message.singleText() else message.contents().joinToString("\n")
        is AiMessage -> message.text().orEmpty()
        is ToolExecutionResultMessage -> message.text()
        else -> ""
    }

    /** About four characters a token, at least one for any text. */
    private fun tokens(text: String): Int = if (text.isEmpty()) 0 else text.length / 4 + 1
}

/** What a request holds, read once: the kind (null through [ChatModel]), the prompts and the tools offered. */
internal class AiPrompt(
    val kind: String?,
    val system: String,
    val user: String,
    /** Tool name to its parameter names. */
    val toolNames: Map<String, Set<String>>,
    val hasToolResults: Boolean,
    val callNumber: Int,
)
