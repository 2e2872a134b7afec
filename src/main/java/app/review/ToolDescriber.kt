/*
 * Turns a tool call's JSON argument string into readable progress text: a short phrase per known
 * tool, the file and line it targets, and a few key-value chips. Arguments are parsed leniently,
 * so unreadable JSON leaves describeTool with generic wording and makes the other methods return
 * empty results.
 */
package app.review

import com.altatix.ai.agent.ToolRead
import com.altatix.client.Json
import tools.jackson.databind.JsonNode

object ToolDescriber {

    fun describeTool(read: ToolRead): String {
        val args = parse(read)
        // Only the last path segment is shown, so "src/app/Foo.kt" becomes "Foo.kt".
        val path = findText(args, "path", "file")?.substringAfterLast('/')
        // Uses the first non-blank of these keys, keeps the text after the last dot and cuts it to
        // 60 chars, so "app.review.ToolDescriber" becomes "ToolDescriber".
        val symbol = findText(args, "symbol", "name", "symbol_id", "query")
            ?.substringAfterLast('.')?.take(60)
        return when (read.tool) {
            "search_code" -> "Searching for ${symbol ?: "a pattern"}"
            "find_symbol" -> "Looking up ${symbol ?: "a symbol"}"
            "find_references" -> {
                val direction = args?.get("direction")?.asString()
                // Only the exact value "callees" asks what the symbol calls; any other or missing
                // direction asks for its callers.
                if (direction == "callees") "What does ${symbol ?: "it"} call?"
                else "Who calls ${symbol ?: "this"}?"
            }
            "read_code" -> "Reading ${path ?: symbol ?: "the code"}"
            "outline_file" -> "Skimming ${path ?: "a file"}"
            "git_history" -> "Why is ${path ?: "this"} like this? Reading its history"
            "find_tests" -> "Is ${symbol ?: path ?: "this"} tested?"
            "describe_class" -> "What is ${symbol ?: "this class"} for?"
            "describe_impact" -> "What does ${symbol ?: "this change"} reach?"
            "read_change" -> "Reading both revisions of a case"
            "static_findings" -> "What did the analyzers flag" + (path?.let { " in $it" } ?: "") + "?"
            else -> read.tool.replace('_', ' ')
        }
    }

    fun locate(read: ToolRead): Pair<String?, Int?> {
        val args = parse(read) ?: return null to null
        val path = findText(args, "path", "file")
        // Takes the first of these keys that holds a JSON number; a string such as "12" is
        // skipped.
        val line = listOf("line", "start_line", "startLine", "from", "start")
            .firstNotNullOfOrNull { args.get(it)?.takeIf { v -> v.isNumber }?.asInt() }
        return path to line
    }

    fun summarizeArguments(read: ToolRead): List<String> {
        val args = parse(read) ?: return emptyList()
        // Strings appear unquoted and other values as JSON text, each entry cut to 80 chars, with
        // at most five entries kept.
        return args.properties().map { (key, value) -> ("$key: " + (if (value.isString) value.asString() else value.toString())).take(80) }
            .take(5)
    }

    /**
     * Any exception thrown while reading the tree is swallowed and turned into null.
     */
    private fun parse(read: ToolRead): JsonNode? = runCatching { Json.mapper.readTree(read.arguments) }.getOrNull()

    /**
     * JSON nulls and blank or whitespace-only values are skipped, so the next key in the list is
     * tried.
     */
    private fun findText(node: JsonNode?, vararg keys: String): String? = keys.firstNotNullOfOrNull { key ->
        node?.get(key)?.takeIf { !it.isNull }?.asString()?.trim()?.takeIf { it.isNotBlank() }
    }
}
