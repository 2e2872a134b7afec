/*
 * Builds the name map once, keeping the first tool of each name. Later duplicates stay in tools
 * but cannot be reached through lookup.
 */
package app.review

/** The tools a review may call, looked up by name; the first tool of a name wins. */
class ToolIndex(val tools: List<AgentTool>) {
    private val byName = tools.distinctBy { it.name }.associateBy { it.name }

    fun lookup(name: String): AgentTool? = byName[name]
}
