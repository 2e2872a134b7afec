package app.review

/** One rule's definition. */
class RuleDefinition(
    val id: String,
    val title: String,
    val pattern: String,
    val hint: String?,
    val description: String,
    val severity: Int,
    val options: Map<String, String>,
)
