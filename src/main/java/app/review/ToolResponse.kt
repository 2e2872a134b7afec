package app.review

/** What a tool call answers: the text the model reads, a short summary, and an optional hint for the next step. */
class ToolResponse(
    val text: String,
    val summary: String? = null,
    val suggestion: String? = null,
)
