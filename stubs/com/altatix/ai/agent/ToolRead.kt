// Stands in for the maker's com.altatix.ai.agent module (no registry serves it): one tool call of
// an agent, with what it returned.
package com.altatix.ai.agent

/** One tool call: the [tool]'s name, its [arguments] as JSON text, its [outputs], and what the agent [said] with it. */
data class ToolRead(
    val tool: String,
    val arguments: String,
    val outputs: List<ToolOutput> = emptyList(),
    val said: String? = null,
)

/** One output of a tool call: its [kind] (e.g. "locations") and its [value]. */
data class ToolOutput(
    val kind: String,
    val value: Any?,
)
