/*
 * Runs a code review through the in-folder CLI agent when it is available, and otherwise through a
 * ReviewEngine inside a fresh task context. The choice is made again on each review call, against
 * the folder that the workingDir lambda returns at that moment. Reads reported by the CLI agent
 * become transcript ToolReads, while "said" notes go to onSaid instead. The companion builds the
 * shared prompt template once, lazily. It also holds the path helpers that make folder paths
 * relative and pick path-like words out of shell commands.
 */
package app.review

import com.altatix.ai.FolderRead
import com.altatix.ai.ModelChoice
import com.altatix.ai.ModelUse
import com.altatix.ai.agent.ToolOutput
import com.altatix.ai.agent.ToolRead
import com.altatix.client.Json
import com.altatix.client.response.CodeLocation
import java.nio.file.Path
import java.util.UUID
import kotlinx.coroutines.withContext

class ReviewAgent(
    private val ai: AiClient,
    timeout: Int = 360_000,
    choice: ModelChoice? = null,
    private val workingDir: () -> Path? = ::noWorkingDir,
) : AgentRunner {
    /**
     * Reading promptTemplate here builds the lazy template on the first construction, so every
     * instance shares one template.
     */
    private val engine = ReviewEngine(ai, timeout, choice, promptTemplate)

    // Whether the in-folder CLI agent can run; checked again on every read,
    // against the current working folder.
    override val isAvailable: Boolean
        get() = CliReviewRunner(ai, workingDir()).isAvailable

    override suspend fun review(
        context: AgentContext,
        onText: (String) -> Unit,
        onRead: (ToolRead) -> Unit,
        onUse: (ModelUse) -> Unit,
        onSaid: (String) -> Unit,
        onRestart: () -> Unit,
    ): String = runTask {
        // The folder is read once and reused for both the runner and toToolRead, so the
        // availability check and path mapping agree even if the lambda later returns another
        // folder.
        val folder = workingDir()
        val runner = CliReviewRunner(ai, folder)
        if (runner.isAvailable) {
            val prompt = ReviewPrompt(context)
            runner.run(
                prompt = prompt,
                context = context,
                onText = onText,
                onRead = { read ->
                    if (read.kind == "said") {
                        onSaid(read.text)
                    } else {
                        // Reads that toToolRead maps to null, such as blank text or an unknown
                        // kind, are dropped rather than forwarded.
                        toToolRead(read, folder)?.let(onRead)
                    }
                },
                onUse = onUse,
                onRestart = onRestart,
            ).text
        } else {
            // No in-folder agent; the engine runs the review in its own task context.
            withContext(TaskContext("review-${UUID.randomUUID()}", "")) {
                runTracked {
                    engine.review(
                        context = context,
                        onText = onText,
                        onRead = onRead,
                        onUse = onUse,
                        onSaid = onSaid,
                        onRestart = onRestart,
                    )
                }
            }
        }
    }

    companion object {
        private val WHITESPACE_REGEX = Regex("\\s+")
        private val EXTENSION_REGEX = Regex("\\.[A-Za-z0-9]{1,8}$")
        /**
         * Kotlin's default lazy is synchronized, so buildPrompt runs at most once, even when
         * called from several threads.
         */
        private val promptLazy = lazy(::buildPrompt)

        val promptTemplate: PromptTemplate
            get() = promptLazy.value

        /** Default working folder: none. */
        private fun noWorkingDir(): Path? = null

        private fun buildPrompt(): PromptTemplate =
            PromptTemplate(
                readingPurpose = "review-reading",
                draftingPurpose = "review-draft",
                draftNudge = "(Note from the app, not the reviewer: no more tools. Write the review now, as the JSON object asked for, from the diff and what you have read.)",
                buildInstructions = ::buildInstructions,
            )

        fun buildInstructions(
            readingSteps: Int,
            folderLabels: List<String>,
            guidelines: String,
        ): String = buildString {
            appendLine("# Looking around before you comment")
            // One step is held back for writing the reply. readingSteps 2 leaves a single reading
            // step and takes this all-at-once wording, while readingSteps 5 gives "up to 4 steps".
            if (readingSteps - 1 == 1) {
                appendLine(
                    "You have tools that read the open folder (${folderLabels.joinToString()}), for one step: " +
                        "ask now for every read you need, all at once (up to 8; " +
                        "they run side by side). Then you write the JSON from what they return; there is no second step.",
                )
            } else {
                appendLine(
                    "You have tools that read the open folder (${folderLabels.joinToString()}). " +
                        "Use them for up to ${readingSteps - 1} steps, then write the JSON.",
                )
            }
            appendLine(
                "- The diff shows three lines around each change; the skills below say what to read beyond them, and when.",
            )
            appendLine(
                "- The tools read the files on disk. When the head of the range is not the working tree, the disk may differ " +
                    "from the head: for the changed code, the diff and `read_change` (with the range's base and head) are what counts.",
            )
            appendLine(
                "- Read for the heaviest changes first; you will not have time to read everything. " +
                    "Ask for several reads in one step when they do not depend on each other.",
            )
            appendLine("- Your final reply is only the JSON object, as described above.")
            // Guidelines follow a blank line only when non-blank. The trimEnd below drops the
            // trailing newline left by the last appendLine.
            if (guidelines.isNotBlank()) {
                appendLine()
                append(guidelines)
            }
        }.trimEnd()

        /**
         * Turns one [FolderRead] into a transcript [ToolRead]; blank reads and
         * unknown kinds give null.
         */
        fun toToolRead(read: FolderRead, workingDir: Path?): ToolRead? {
            val value = read.text.trim()
            if (value.isEmpty()) {
                return null // Nothing to show.
            }
            return when (read.kind) {
                "search" -> ToolRead("search_code", Json.write(mapOf("query" to value)))
                "file" -> {
                    val path = normalizePath(value, workingDir)
                    ToolRead(
                        tool = "read_code",
                        arguments = Json.write(mapOf("path" to path)),
                        outputs = listOf(ToolOutput("locations", listOf(CodeLocation(path, 1, Int.MAX_VALUE)))),
                    )
                }
                "list" -> ToolRead("outline_file", Json.write(mapOf("path" to value)))
                "command" -> {
                    // Every path-like word in the command becomes one location. When there are
                    // none, the read has no outputs at all rather than an empty location list.
                    val paths = splitPaths(value, workingDir)
                    val outputs =
                        if (paths.isEmpty()) {
                            emptyList()
                        } else {
                            listOf(ToolOutput("locations", paths.map { path -> CodeLocation(path, 1, Int.MAX_VALUE) }))
                        }
                    ToolRead(
                        tool = "git_history",
                        arguments = Json.write(mapOf("command" to value)),
                        outputs = outputs,
                    )
                }
                else -> null // A "said" note is handled by the caller; unknown kinds read nothing.
            }
        }

        /**
         * Strips surrounding quotes and, for a path strictly under [workingDir],
         * makes it relative to that folder; separators become '/'.
         */
        fun normalizePath(raw: String, workingDir: Path?): String {
            val path = raw.trim().removeSurrounding("\"").removeSurrounding("'")
            if (workingDir == null) {
                return path.replace('\\', '/')
            }
            // Path.of can throw on characters the file system rejects. In that case the raw text
            // is kept, with only its separators changed. A relative input resolves against the
            // process's current directory, not against workingDir.
            val absolute =
                runCatching { Path.of(path).toAbsolutePath().normalize() }.getOrNull()
                    ?: return path.replace('\\', '/')
            val base = workingDir.toAbsolutePath().normalize()
            // Only paths strictly under the folder become relative.
            return if (absolute.startsWith(base) && absolute != base) {
                base.relativize(absolute).toString().replace('\\', '/')
            } else {
                path.replace('\\', '/')
            }
        }

        /**
         * For "git log -p src/a.kt --stat README.md", only src/a.kt and README.md survive. "git"
         * and "log" have no slash or extension, and flags start with '-'. Distinct runs after
         * normalizing, so two spellings of one file collapse into a single entry.
         */
        fun splitPaths(command: String, workingDir: Path?): List<String> =
            command
                .split(WHITESPACE_REGEX)
                .asSequence()
                .map(::trimPunctuation)
                .filter(::looksLikePath)
                .map { normalizePath(it, workingDir) }
                .distinct()
                .toList()

        /**
         * Strips quotes, commas, semicolons and parentheses from both ends, so "(src/a.kt)," and
         * 'src/a.kt' both reduce to src/a.kt.
         */
        private fun trimPunctuation(value: String): String =
            value.trim().trim('"', '\'', ',', ';', '(', ')')

        /**
         * A word counts as a path if it holds a slash or ends in a dot and one to eight letters or
         * digits. This means "HEAD~3" is rejected, while "build.gradle" is accepted.
         */
        private fun looksLikePath(value: String): Boolean =
            value.isNotEmpty() &&
                !value.startsWith("-") &&
                (value.contains("/") || EXTENSION_REGEX.containsMatchIn(value))
    }
}
