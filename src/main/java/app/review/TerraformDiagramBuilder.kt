package app.review

import com.altatix.client.response.ChangeDiagramResponse
import com.altatix.client.response.InfraDiagram

/**
 * Builds infrastructure change diagrams from the `.tf` files of two revisions.
 */
object TerraformDiagramBuilder {

    /** Parses every file outside `.terraform/`, grouped by its directory; a file that fails to parse contributes nothing. */
    fun parseFiles(files: Map<String, String>): ParsedFiles =
        ParsedFiles(
            files.keys
                .filterNot { it.contains(".terraform/") }
                .groupBy { it.substringBeforeLast('/', "") }
                .mapValues { (_, paths) ->
                    paths.flatMap { runCatching { HclParser.parse(it, files.getValue(it)) }.getOrNull() ?: emptyList() }
                },
        )

    /** Compares the infrastructure of the Terraform root at [root] between the [base] and [head] file sets. */
    fun buildChangeDiagram(root: String, base: Map<String, String>, head: Map<String, String>): ChangeDiagramResponse {
        val before = parseFiles(base).diagramFor(root)
        val after = parseFiles(head).diagramFor(root)
        val notes = buildList {
            // Both notes appear when the root is absent from both revisions.
            if (before == null) add("This Terraform root is new in the range: every component is added.")
            if (after == null) add("This Terraform root is gone at the head: every component is removed.")
            add("Read from the .tf files of each revision: configured infrastructure, not deployed state.")
        }
        return DiagramDiffer.diffDiagrams(
            kind = "infrastructure",
            root = root,
            title = "Infrastructure" + if (root.isNotEmpty()) " in $root" else "",
            base = before.toGraph(base),
            head = after.toGraph(head),
            notes = notes,
        )
    }

    /** Converts one diagram into a [DiagramGraph], carrying each component's block
     * text grouped by attribute; a missing diagram yields an empty graph. */
    private fun InfraDiagram?.toGraph(files: Map<String, String>): DiagramGraph {
        if (this == null) return DiagramGraph(emptyList(), emptyList())
        val groupLabels = groups.associate { it.id to it.label }
        return DiagramGraph(
            nodes = nodes.map { node ->
                val lines = files[node.file]?.lines() ?: emptyList()
                val block = lines.subList((node.line - 1).coerceIn(0, lines.size), node.endLine.coerceIn(0, lines.size))
                // The "type" entry added below replaces any block attribute of that name.
                DiagramNode(
                    id = node.id,
                    label = node.name,
                    type = node.service.ifBlank { node.type },
                    group = node.group?.let { groupLabels[it] ?: it },
                    file = node.file,
                    line = node.line,
                    attributes = groupBlocks(block) + ("type" to node.type),
                )
            },
            edges = edges.map { DiagramEdge(it.from, it.to, it.label) },
        )
    }

    /** Splits a resource's body into one snippet per top-level attribute,
     * skipping blank lines and comments. */
    private fun groupBlocks(lines: List<String>): Map<String, String> {
        val groups = linkedMapOf<String, String>()
        var current = ""
        var depth = 0
        // Dropping the first and last lines removes the block's header and its closing brace,
        // leaving only the body.
        for (line in lines.drop(1).dropLast(1).map { it.trim() }.filter { it.isNotEmpty() && !it.startsWith("#") && !it.startsWith("//") }) {
            if (depth == 0) {
                // A new attribute starts only at depth 0: "tags = {" and "lifecycle {" both yield
                // their first word.
                val name = line.substringBefore('=').substringBefore('{').trim().substringBefore(' ')
                if (name.isNotEmpty()) current = name
            }
            // Brackets count like braces, so lines inside a nested map or list stay with the
            // attribute that opened it. The floor at zero absorbs a stray closer.
            depth = (depth + line.count { it == '{' || it == '[' } - line.count { it == '}' || it == ']' }).coerceAtLeast(0)
            // Repeated names, such as two ingress blocks, merge into one entry joined by newlines.
            groups.merge(current, line, ::joinLines)
        }
        return groups
    }

    private fun joinLines(first: String, second: String): String = first + "\n" + second

}
