/*
 * Runs one review turn against the chat model under a time limit and returns the reply text that
 * becomes the review. review wraps turn in withTimeoutOrNull and turns a timeout into an
 * ApiException with status 504. turn keeps one growing message list for the whole turn and hands
 * every tool call to execute, which always answers with text. Callbacks report streamed text, each
 * read with its locations, what the model said between reads, and onRestart just before drafting.
 */
package app.review

import com.altatix.ai.ModelChoice
import com.altatix.ai.ModelUse
import com.altatix.ai.agent.ToolOutput
import com.altatix.ai.agent.ToolRead
import com.altatix.client.Json
import com.altatix.client.response.CodeLocation
import dev.langchain4j.agent.tool.ToolExecutionRequest
import dev.langchain4j.agent.tool.ToolSpecification
import dev.langchain4j.data.message.ChatMessage
import dev.langchain4j.data.message.SystemMessage
import dev.langchain4j.data.message.ToolExecutionResultMessage
import dev.langchain4j.data.message.UserMessage
import dev.langchain4j.model.chat.request.ChatRequest
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withTimeoutOrNull

/**
 * The in-process review agent: a loop over the chat model and the review's tools. Each reading
 * round sends the conversation with the tools; the reads the model asks for run side by side and
 * their answers go back to it. When the model answers without a read, that answer is the review.
 * After the last reading round the nudge asks for the review, and the drafting turn gets no tools.
 * The whole turn must finish within [timeout] milliseconds.
 */
class ReviewEngine(
    private val ai: AiClient,
    private val timeout: Int,
    private val choice: ModelChoice?,
    private val template: PromptTemplate,
) {
    /**
     * The division is whole-number, so a timeout of 90000 reads "90s" and 1500 reads "1s".
     */
    suspend fun review(
        context: AgentContext,
        onText: (String) -> Unit,
        onRead: (ToolRead) -> Unit,
        onUse: (ModelUse) -> Unit,
        onSaid: (String) -> Unit,
        onRestart: () -> Unit,
    ): String = withTimeoutOrNull(timeout.toLong()) {
        // ai is wrapped with onUse once per call, and every model request of this turn, reading or
        // drafting, goes through that one wrapper.
        turn(context, onText, onRead, UsageTrackingModel(ai, onUse), onSaid, onRestart)
    } ?: throw ApiException(
        "AI_TIMEOUT",
        "The model took longer than ${timeout / 1000}s on this part. Try again, or review fewer files.",
        504,
    )

    private suspend fun turn(
        context: AgentContext,
        onText: (String) -> Unit,
        onRead: (ToolRead) -> Unit,
        model: UsageTrackingModel,
        onSaid: (String) -> Unit,
        onRestart: () -> Unit,
    ): String {
        val tools = ToolIndex(context.tools)
        // With lookups, the template's instructions follow the trimmed system text; without them,
        // blank parts are dropped before joining, so an empty skill prompt adds no separator.
        val system = if (context.canLookUp) {
            context.system.trimEnd() + "\n\n" +
                template.buildInstructions(context.rounds, context.tools.map { it.title }, context.skillPrompt)
        } else {
            listOf(context.system, context.skillPrompt).filter(String::isNotBlank).joinToString("\n\n")
        }
        // One conversation for the whole turn: replies, tool results and the nudge are appended to
        // it in order.
        val messages = mutableListOf<ChatMessage>(SystemMessage.from(system), UserMessage.from(context.user))
        if (context.canLookUp) {
            val specs = tools.tools.map { tool ->
                ToolSpecification.builder()
                    .name(tool.name)
                    .description(tool.description)
                    .parameters(tool.schema)
                    .build()
            }
            // The last round is kept for writing.
            repeat(context.rounds - 1) {
                // With rounds of 3 there are two reading rounds and then the drafting call; rounds
                // of 1 or less run none and go straight to the nudge.
                val reply = model.complete(template.readingPurpose, request(messages, specs)).aiMessage()
                messages += reply
                // A reply with no reads ends the turn here, skipping the nudge and onRestart, and
                // its text is the review.
                if (!reply.hasToolExecutionRequests()) {
                    val text = reply.text().orEmpty()
                    onText(text)
                    return text
                }
                val said = reply.text()?.takeIf(String::isNotBlank)
                said?.let(onSaid)
                // Every read of the round runs concurrently and the scope waits for all of them;
                // awaitAll keeps request order, so results line up with their calls whatever
                // finishes first.
                val answers = coroutineScope {
                    reply.toolExecutionRequests().map { call -> async { call to execute(tools, call) } }.awaitAll()
                }
                for ((index, pair) in answers.withIndex()) {
                    val (call, answer) = pair
                    // What the model said goes with the first read it asked for in the round.
                    onRead(ToolRead(call.name(), call.arguments().orEmpty(), locations(call), said.takeIf { index == 0 }))
                    messages += ToolExecutionResultMessage.from(call, answer)
                }
            }
            messages += UserMessage.from(template.draftNudge)
            // The reply starts here: whatever streamed during the reading is not part of it.
            onRestart()
        }
        // No tool specifications are sent here, so the drafting reply cannot ask for reads;
        // without lookups this is the only model call.
        val text = model.complete(template.draftingPurpose, request(messages, emptyList())).aiMessage().text().orEmpty()
        onText(text)
        return text
    }

    /**
     * toList copies the list, so later appends to messages do not change a request already built;
     * a null choice leaves the model name unset.
     */
    private fun request(messages: List<ChatMessage>, specs: List<ToolSpecification>): ChatRequest =
        ChatRequest.builder()
            .messages(messages.toList())
            .apply { if (specs.isNotEmpty()) toolSpecifications(specs) }
            .apply { choice?.let { modelName(it.model) } }
            .build()

    /** Runs one tool call; an unknown tool, bad arguments or a failure answer as text the model can read. */
    private suspend fun execute(tools: ToolIndex, call: ToolExecutionRequest): String {
        val tool = tools.lookup(call.name()) ?: return "There is no tool named ${call.name()}."
        return try {
            // Null or blank arguments parse as an empty object; malformed JSON throws and is
            // answered by the catch below as a failed tool.
            val arguments = Json.mapper.readTree(call.arguments().orEmpty().ifBlank { "{}" })
            val response = tool.execute(arguments, ToolInvocation(call.id().orEmpty(), call.name()))
            listOfNotNull(response.text, response.suggestion?.let { "Next: $it" }).joinToString("\n")
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            "The tool ${call.name()} failed: ${e.message ?: e::class.java.simpleName}"
        }
    }

    /** The lines a read touched, so that comments may anchor on them. */
    private fun locations(call: ToolExecutionRequest): List<ToolOutput> {
        val arguments = runCatching { Json.mapper.readTree(call.arguments().orEmpty()) }.getOrNull() ?: return emptyList()
        val path = JsonArguments.stringOrNull(arguments, "path") ?: return emptyList()
        val start = JsonArguments.intOrNull(arguments, "start_line") ?: 1
        val end = JsonArguments.intOrNull(arguments, "end_line") ?: Int.MAX_VALUE
        return listOf(ToolOutput("locations", listOf(CodeLocation(path, start, end))))
    }
}
