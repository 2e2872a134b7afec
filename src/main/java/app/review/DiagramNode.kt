package app.review

/** One node of a diagram: its label, type and group, where it is declared, and its attributes. */
class DiagramNode(
    val id: String,
    val label: String,
    val type: String,
    val group: String?,
    val file: String,
    val line: Int,
    val attributes: Map<String, String>,
)
