package app.review

/**
 * One agent turn's prompt: the system and user prompts, how many model rounds it may take (the
 * last one writes), the tools it may call and the skills' prompt.
 */
class AgentContext(
    val system: String,
    val user: String,
    val rounds: Int,
    val tools: List<AgentTool>,
    val skillPrompt: String,
) {
    /** Whether the agent may read before it writes: it needs a tool and a round to spare. */
    val canLookUp: Boolean get() = tools.isNotEmpty() && rounds > 1

    /** The whole prompt as one text, for an agent that takes a single prompt. */
    fun promptText(): String = listOf(system, skillPrompt, user)
        .map(String::trim)
        .filter(String::isNotEmpty)
        .joinToString("\n\n")

    /** A one-line account of the prompt, for logs. */
    fun summary(): String =
        "review prompt: ${system.length + user.length} characters, $rounds rounds, tools: " +
            tools.joinToString { it.name }.ifEmpty { "none" }
}
