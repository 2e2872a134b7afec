/*
 * Gives the agent a way to find tests: it resolves a name from the call's arguments, asks
 * TestFinder for the tests named after or mentioning it, and formats the result as text for the
 * model with a file count as the summary.
 */
package app.review

import com.altatix.workspace.TestFinder
import dev.langchain4j.model.chat.request.json.JsonObjectSchema
import tools.jackson.databind.JsonNode

/** The agent's tool that finds the tests of a name: test files named after it, and those that mention it. */
class TestFinderTool(private val finder: TestFinder) : AgentTool {
    override val name = "find_tests"
    override val title = "find the tests of a name"
    override val description =
        "Finds the test files named after a class, function or file, and the test files that mention it, with the lines that do."
    override val schema: JsonObjectSchema = JsonObjectSchema.builder()
        .addStringProperty("symbol", "The class or function name.")
        .addStringProperty("path", "Or a file: its base name is looked up.")
        .build()

    override suspend fun execute(arguments: JsonNode, invocation: ToolInvocation): ToolResponse {
        // symbol wins over path. A qualified symbol keeps its last segment (a.b.Foo gives Foo). A
        // path keeps its base name up to the first dot (src/FooBar.test.ts gives FooBar). With
        // neither argument, the missing-argument response is returned.
        val name = JsonArguments.stringOrNull(arguments, "symbol")?.substringAfterLast('.')
            ?: JsonArguments.stringOrNull(arguments, "path")?.substringAfterLast('/')?.substringBefore('.')
            ?: return BaseTools.missing("a symbol or a path")
        // Looks up a single name, capped at MAX_FILES files and MAX_LINES lines per file. A
        // missing entry is treated the same as an empty result.
        val tests = finder.findTests(setOf(name), MAX_FILES, MAX_LINES)[name]
        if (tests == null || tests.empty) return ToolResponse("No test is named after or mentions $name.", summary = "No tests")
        val text = buildString {
            tests.named.forEach { appendLine("named after $name: $it") }
            tests.mentioning.forEach { mention ->
                appendLine("mentions $name: ${mention.file}")
                // Line indexes are shown 1-based, and each line is trimmed and cut to 200
                // characters.
                mention.lines.forEach { (index, line) -> appendLine("  ${index + 1}| ${line.trim().take(200)}") }
            }
        }.trimEnd()
        return ToolResponse(text, summary = "${tests.named.size + tests.mentioning.size} test files")
    }

    private companion object {
        const val MAX_FILES = 6
        const val MAX_LINES = 3
    }
}
