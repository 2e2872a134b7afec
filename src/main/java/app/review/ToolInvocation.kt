package app.review

/** One tool call the model asked for: the call id and the tool's name. */
class ToolInvocation(val id: String, val name: String)
