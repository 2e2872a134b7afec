/*
 * Declares an agent tool: a name, a title shown while it runs, a description and an argument
 * schema, plus a suspend execute that turns parsed JSON arguments into a ToolResponse.
 */
package app.review

import dev.langchain4j.model.chat.request.json.JsonObjectSchema
import tools.jackson.databind.JsonNode

/** One tool the review agent may call: its name, what it does, its argument schema, and the call itself. */
interface AgentTool {
    val name: String
    /** Shown while the tool runs. */
    val title: String
    val description: String
    val schema: JsonObjectSchema

    suspend fun execute(arguments: JsonNode, invocation: ToolInvocation): ToolResponse
}
