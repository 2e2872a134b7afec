/*
 * Runs an external review agent process and turns its output into callbacks. It starts the
 * executable with the configured model and the context's round limit. The prompt is written and
 * standard error collected on separate coroutines, while each standard-output line is parsed as a
 * JSON event or taken as plain reply text. A stopper coroutine kills the process tree on
 * cancellation, which also ends the blocking read. The reply is cleared on restart and returned
 * unless a result event supplied the whole text.
 */
package app.review

import com.altatix.ai.FolderRead
import com.altatix.ai.ModelUse
import com.altatix.client.Json
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.nio.file.Path
import tools.jackson.databind.JsonNode

/**
 * Runs the review through a command-line agent on the path, in the open folder, where it reads
 * the repository with its own tools. The prompt goes to its standard input; it answers on standard
 * output with one JSON event a line:
 * `{"type":"text","text":…}` a piece of the reply, `{"type":"read","kind":"file|search|list|command|said","text":…}`
 * something it read or said, `{"type":"usage","input":…,"output":…,"millis":…,"model":…}` one model
 * call, `{"type":"restart"}` the reply starts over, and `{"type":"result","text":…}` the whole reply.
 * A line that is not such an event is reply text. A cancelled run stops the process.
 */
class CliReviewRunner(
    private val ai: AiClient,
    private val folder: Path?,
) {
    class Result(val text: String)

    /**
     * Looked up once on first use and then kept, so later changes to the path are not seen by this
     * instance.
     */
    private val executable: Path? by lazy { ExecutableFinder.findExecutable(EXECUTABLE) }

    /** An agent runs only in an open folder, and only when its executable is found. */
    val isAvailable: Boolean
        get() = folder != null && executable != null

    suspend fun run(
        prompt: ReviewPrompt,
        context: AgentContext,
        onText: (String) -> Unit,
        onRead: (FolderRead) -> Unit,
        onUse: (ModelUse) -> Unit,
        onRestart: () -> Unit,
    ): Result = withContext(Dispatchers.IO) {
        // A missing executable fails with 503 before any process starts.
        val exe = executable ?: throw ApiException("AI_CLI_MISSING", "The review agent `$EXECUTABLE` is not on the path.", 503)
        // Example: model "m1" and 8 rounds give the arguments --model m1 --max-turns 8 after the
        // executable path.
        val command = listOf(exe.toString(), "--model", ai.settings().model, "--max-turns", context.rounds.toString())
        val process = ProcessBuilder(command).directory(folder?.toFile()).start()
        // Stops the process and what it started when the review is cancelled; reading its output then ends.
        val stopper = launch {
            try {
                awaitCancellation()
            } finally {
                // Descendants are collected and killed before the parent, while the parent still
                // exists to list them.
                process.descendants().forEach { it.destroyForcibly() }
                process.destroyForcibly()
            }
        }
        val errors = StringBuilder()
        // Standard error is drained on its own coroutine so a full error pipe cannot stall the
        // agent; the buffer is synchronized because it is read later from the main loop.
        val errorReader = launch { runCatching { process.errorStream.bufferedReader().forEachLine { synchronized(errors) { errors.appendLine(it) } } } }
        // An agent that exits without reading all of the prompt leaves a broken pipe, which is not an error here.
        launch { runCatching { process.outputStream.bufferedWriter().use { it.write(prompt.buildPrompt()) } } }
        val reply = StringBuilder()
        var result: String? = null
        try {
            // Blocks until the agent closes its output, either by exiting or by being killed by
            // the stopper.
            process.inputStream.bufferedReader().forEachLine { line ->
                val event = line.takeIf { it.trimStart().startsWith("{") }
                    ?.let { runCatching { Json.mapper.readTree(it) }.getOrNull() }
                    ?.takeIf { it.has("type") }
                // Lines not starting with "{", failing to parse or lacking a type fall to the null
                // case and count as reply text with their newline; unknown types are ignored.
                when (event?.get("type")?.asString()) {
                    null -> reply.appendLine(line).also { onText(line + "\n") }
                    "text" -> text(event).let { reply.append(it); onText(it) }
                    "read" -> onRead(FolderRead(text(event, "kind"), text(event)))
                    "usage" -> onUse(
                        ModelUse(
                            purpose = prompt.purpose,
                            millis = event.get("millis")?.asLong() ?: 0L,
                            inputTokens = event.get("input")?.asLong() ?: 0L,
                            outputTokens = event.get("output")?.asLong() ?: 0L,
                            model = event.get("model")?.asString() ?: ai.settings().model,
                        ),
                    )
                    "restart" -> { reply.setLength(0); onRestart() }
                    "result" -> result = text(event)
                }
            }
            // Waits for the error reader so the failure detail below holds all of standard error.
            errorReader.join()
            val code = process.waitFor()
            // A cancelled run throws CancellationException here instead of reporting the killed
            // process's exit code as a failure.
            coroutineContext.ensureActive()
            if (code != 0) {
                // Only the last 400 characters of the trimmed error output go into the message.
                val detail = synchronized(errors) { errors.toString() }.trim().takeLast(400)
                throw ApiException("AI_CLI_FAILED", "The review agent stopped with code $code: $detail", 502)
            }
        } catch (e: java.io.IOException) {
            // A stopped process closes its output under the reader.
            coroutineContext.ensureActive()
            throw e
        } finally {
            // Cancelling the stopper runs its finally block, so the process tree is also killed on
            // every exit path if still running.
            stopper.cancel()
        }
        // A result event wins over the gathered reply; with none, the text and plain lines since
        // the last restart are returned.
        Result(result ?: reply.toString())
    }

    /**
     * A missing or JSON-null field yields an empty string.
     */
    private fun text(event: JsonNode, key: String = "text"): String =
        event.get(key)?.takeUnless(JsonNode::isNull)?.asString().orEmpty()

    private companion object {
        /** The name of the agent's executable on the path. */
        const val EXECUTABLE = "review-agent"
    }
}
