/*
 * Turns parsed Terraform blocks, grouped by directory, into two things: a lookup from a file path
 * to its root, and a diagram of one root's components. A path's root is its own directory, and
 * parent directories are never tried. diagramFor reads the root's blocks and keeps one block per
 * address. From block kinds and labels it derives nodes, reference edges and provider groups.
 */
package app.review

import com.altatix.client.response.InfraDiagram

/**
 * The Terraform blocks of a file set, by directory: each directory is a Terraform root, the
 * configuration that `terraform plan` reads there.
 */
class ParsedFiles(private val blocksByRoot: Map<String, List<HclParser.Block>>) {
    /** The root that [path] belongs to, or null when no parsed `.tf` file set has that directory. */
    fun lookup(path: String): String? = path.substringBeforeLast('/', "").takeIf { it in blocksByRoot }

    /**
     * The components of the root at [root]: its resources, data sources and modules, grouped by
     * provider, with one edge per reference between them. Null when the file set has no such root.
     */
    fun diagramFor(root: String): InfraDiagram? {
        val blocks = blocksByRoot[root] ?: return null
        // Blocks without an address are left out, and when an address repeats, the first block
        // wins.
        val components = blocks.filter { it.address != null }.distinctBy { it.address }
        val nodes = components.map { block ->
            val address = block.address!!
            // For a module the first label is its name, not a type, so the kind stands in for the
            // type.
            val type = if (block.kind == "module") "module" else block.labels[0]
            val provider = if (block.kind == "module") "module" else type.substringBefore('_')
            // Example: a resource labelled p_svc_thing and main gives type p_svc_thing, provider
            // p, service svc and name main; a data block of that type gets type data.p_svc_thing.
            InfraDiagram.Node(
                id = address,
                name = if (block.kind == "module") block.labels[0] else block.labels[1],
                service = if (block.kind == "module") "" else type.substringAfter('_', "").substringBefore('_'),
                type = if (block.kind == "data") "data.$type" else type,
                group = provider,
                file = block.file,
                line = block.line,
                endLine = block.endLine,
            )
        }
        // Edges are kept only between components of this root.
        val ids = nodes.map { it.id }.toSet()
        // A self-reference is dropped. Of several references to the same target, only the first
        // makes an edge, together with its attribute.
        val edges = components.flatMap { block ->
            block.references
                .filter { (ref, _) -> ref in ids && ref != block.address }
                .distinctBy { it.first }
                .map { (ref, attribute) -> InfraDiagram.Edge(block.address!!, ref, attribute) }
        }
        // Groups follow their first appearance in the node list; for example, group p is titled P
        // and module is titled Modules.
        val groups = nodes.mapNotNull { it.group }.distinct().map { id ->
            InfraDiagram.Group(id, if (id == "module") "Modules" else id.uppercase())
        }
        return InfraDiagram(groups, nodes, edges)
    }
}
