/*
 * Exposes the caller's AstAnalyzerProfile to the agent as the describe_impact tool. It parses the
 * named file and lists what the named declaration reaches. Each missing piece gets a short
 * explanatory response instead of an error.
 */
package app.review

import dev.langchain4j.model.chat.request.json.JsonObjectSchema
import tools.jackson.databind.JsonNode

/** The agent's tool that asks the caller's syntax-tree analyzer what a declaration reaches. */
class AstAnalyzerTool(private val analyzerSource: () -> AstAnalyzerProfile<*>?) : AgentTool {
    override val name = "describe_impact"
    override val title = "see what a declaration reaches"
    override val description = "Parses a file and lists what one of its declarations reaches: the calls, types and fields it uses."
    override val schema: JsonObjectSchema = JsonObjectSchema.builder()
        .addStringProperty("path", "The file that declares it, relative to the folder.")
        .addStringProperty("symbol", "The declaration's name.")
        .required("path", "symbol")
        .build()

    override suspend fun execute(arguments: JsonNode, invocation: ToolInvocation): ToolResponse {
        val path = JsonArguments.stringOrNull(arguments, "path")
        // Only the part after the last dot is looked up, so "Plan.create" asks for create.
        val symbol = JsonArguments.stringOrNull(arguments, "symbol")?.substringAfterLast('.')
        if (path == null || symbol == null) return BaseTools.missing("a path and a symbol")
        // Asked on every call, so an analyzer set up after the tool was made is still used.
        val profile = analyzerSource()
            ?: return ToolResponse("No syntax-tree analyzer is set up for this folder.", summary = "No analyzer", suggestion = "use find_references.")
        // Null means the file could not be parsed; an empty list means it was parsed but nothing
        // was reached.
        val reached = reach(profile, path, symbol)
            ?: return ToolResponse("The analyzer cannot read $path.", summary = "Not readable")
        if (reached.isEmpty()) return ToolResponse("$symbol reaches nothing in $path, or is not declared there.", summary = "Nothing reached")
        return ToolResponse("$symbol in $path reaches:\n" + reached.joinToString("\n") { "- $it" }, summary = "${reached.size} reached")
    }

    /**
     * A generic helper binds the star-projected profile to one T, so the parsed tree can be passed
     * back to reach.
     */
    private fun <T> reach(profile: AstAnalyzerProfile<T>, path: String, symbol: String): List<String>? =
        profile.parse(path)?.let { tree -> profile.reach(tree, symbol) }
}
