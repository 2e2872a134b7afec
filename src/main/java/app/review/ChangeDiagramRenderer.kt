package app.review

import com.altatix.client.response.ChangeDiagramNode
import com.altatix.client.response.ChangeDiagramResponse
import java.net.URLEncoder

/**
 * Renders a change diagram as Markdown with an embedded Mermaid flowchart.
 *
 * Node identifiers in the Mermaid source are generated locally rather than
 * taken from the payload.
 */
object ChangeDiagramRenderer {

    private const val MAX_LABEL_LENGTH = 80

    fun renderMarkdown(response: ChangeDiagramResponse): String {
        val out = StringBuilder()
        // URL-encoding turns ">" into %3E, so the root cannot close the HTML comment.
        out.appendLine("<!-- change-diagram ${response.kind} ${URLEncoder.encode(response.root, Charsets.UTF_8)} -->")
        out.appendLine("**${sanitizeTitle(response.title)}**: what this change adds, removes and changes.")
        out.appendLine()
        out.appendLine("```mermaid")
        out.appendLine(buildMermaid(response))
        out.appendLine("```")
        out.appendLine()

        val changed = response.nodes.filter { it.status != "unchanged" }
        if (changed.isEmpty()) {
            out.appendLine("Nothing here differs between the two revisions.")
        }
        val byStatus = mapOf(
            "changed" to "Changed",
            "added" to "Added",
            "removed" to "Removed",
        )
        // Sections print in this map's order. A node with any other status is counted as differing
        // but is not listed.
        for ((status, heading) in byStatus) {
            val matching = changed.filter { it.status == status }
            for (node in matching) {
                val detail = node.changes.takeIf { it.isNotEmpty() }
                    ?.joinToString(prefix = " (", postfix = ")") { it.code() }
                    .orEmpty()
                out.appendLine("- $heading: `${sanitizeSnippet(node.id)}`$detail")
            }
        }

        // Ends the output with exactly one newline.
        return out.toString().trimEnd() + "\n"
    }

    fun buildMermaid(response: ChangeDiagramResponse): String {
        val changed = response.nodes.filter { it.status != "unchanged" }
        val unchanged = response.nodes.filter { it.status == "unchanged" }
        // At most 30 nodes are drawn; changed nodes come first.
        val room = (30 - changed.size).coerceAtLeast(0)
        // Every changed node is drawn; the limit of 30 only restricts unchanged ones. With 25
        // changed and 10 unchanged nodes, 5 unchanged ones are drawn.
        val visible = changed + unchanged.take(room)
        // Adds the unchanged nodes cut here to the count the response already reports as hidden.
        val hidden = response.hidden + response.nodes.size - visible.size

        // Map backend node ids to safe generated mermaid ids.
        val mermaidId = LinkedHashMap<String, String>()
        visible.forEachIndexed { index, node -> mermaidId[node.id] = "n${index + 1}" }

        val lines = mutableListOf("flowchart LR")

        fun appendNode(node: ChangeDiagramNode, indent: String) {
            val nodeId = mermaidId.getValue(node.id)
            val parts = listOfNotNull(
                node.label,
                node.type.takeIf { it.isNotBlank() && it != node.label },
                node.status.takeIf { it != "unchanged" }?.let { "($it)" },
            )
            // Every non-blank line of every part becomes one label line.
            val body = parts.flatMap { it.lines() }.filter { it.isNotBlank() }
            // Labels are split into lines before sanitizing because sanitizeLabel drops newlines.
            val blockLabel = body.joinToString("<br/>") { escapeLine(it) }
            val style = node.status.takeIf { it != "unchanged" }?.let { ":::$it" }.orEmpty()
            lines.add("$indent$nodeId[\"$blockLabel\"]$style")
        }

        // Top-level nodes, then grouped nodes as subgraphs.
        visible.filter { it.group == null }.forEach { appendNode(it, "  ") }
        val grouped = linkedMapOf<String, MutableList<ChangeDiagramNode>>()
        visible.filter { it.group != null }.forEach { grouped.getOrPut(it.group!!) { mutableListOf() }.add(it) }
        grouped.entries.forEachIndexed { index, (groupName, groupNodes) ->
            lines.add("  subgraph g${index + 1}[\"${sanitizeLabel(groupName)}\"]")
            groupNodes.forEach { appendNode(it, "    ") }
            lines.add("  end")
        }

        // Edges: both endpoints visible; arrow style communicates the status.
        response.edges
            .filter { it.from in mermaidId && it.to in mermaidId }
            .forEach { edge ->
                val arrow = when (edge.status) {
                    "added" -> "==>"
                    "removed" -> "-.->"
                    else -> "-->"
                }
                // A label "calls" on an added edge gives |"calls, added"|.
                val descriptor = listOfNotNull(
                    edge.label.takeIf { it.isNotBlank() },
                    edge.status.takeIf { it != "unchanged" },
                ).joinToString(", ")
                val pipeLabel = if (descriptor.isEmpty()) "" else "|\"${sanitizeLabel(descriptor)}\"|"
                lines.add("  ${mermaidId.getValue(edge.from)} $arrow$pipeLabel ${mermaidId.getValue(edge.to)}")
            }

        if (hidden > 0) {
            lines.add("  rest[\"${sanitizeLabel("$hidden unchanged, not shown")}\"]:::rest")
        }

        // These class names must match the status values attached as :::status on nodes.
        lines.add("  classDef added fill:#dafbe1,stroke:#1a7f37,color:#0f3d1e")
        lines.add("  classDef removed fill:#ffebe9,stroke:#cf222e,color:#5c1016,stroke-dasharray:4 3")
        lines.add("  classDef changed fill:#fff8c5,stroke:#9a6700,color:#3d2c00")
        lines.add("  classDef rest fill:none,stroke:#8c959f,color:#57606a,stroke-dasharray:2 3")

        return lines.joinToString("\n")
    }

    /**
     * Makes text safe for a Mermaid label: control characters are dropped, the
     * text is cut to 80 characters, and characters with special meaning are
     * written as entity codes.
     */
    fun sanitizeLabel(value: String): String {
        // Tabs become spaces before control characters are dropped, so newlines vanish. The
        // 80-character cut applies before entity encoding, so the result can be longer.
        var label = value
            .replace("\t", " ")
            .filter { it.code >= 0x20 } // drop control characters
            .take(MAX_LABEL_LENGTH)

        // Protect a leading list marker so the label parses as text, not a list.
        val leadingMarker = Regex("""^\s*(\d+(?=[.)])|[-+*](?=\s|$))""")
        // For a numbered marker the match ends on its last digit, so the following "." or ")" is
        // encoded ("1. a" gives "1#46; a"). For "-", "+" or "*" the marker character itself is
        // encoded.
        val markerEnd = leadingMarker.find(label)?.range?.let { range ->
            if (label[range.last].isDigit()) range.last + 1 else range.last
        }

        return buildString {
            label.forEachIndexed { index, char ->
                when {
                    markerEnd != null && index == markerEnd -> append("#${char.code};")
                    char in """"#<>[](){}|`*_~\@&;""" -> append("#${char.code};")
                    // Encode a URI scheme delimiter so a `//` run never survives
                    // intact, and keep dotted hosts from being read as a link.
                    char == '/' && (label.startsWith("://", index - 1) || label.startsWith("://", index - 2)) ->
                        append("#47;")

                    char == '.' && label.regionMatches(index - 3, "www", 0, 3, ignoreCase = true) ->
                        append("#46;")

                    else -> append(char)
                }
            }
        }
    }

    private fun sanitizeTitle(value: String): String =
        value.replace(Regex("""[`*_\[\]<>|]"""), "").replace('\n', ' ').take(120)

    private fun sanitizeSnippet(value: String): String =
        value.replace("`", "'").replace('\n', ' ').take(MAX_LABEL_LENGTH * 2)

    private fun String.code(): String = "`${sanitizeSnippet(this)}`"

    private fun escapeLine(line: String): String = sanitizeLabel(line)
}
