package app.review

import com.altatix.client.response.ChangeDiagramEdge
import com.altatix.client.response.ChangeDiagramNode
import com.altatix.client.response.ChangeDiagramResponse

/**
 * Builds a change-focused diagram from two graph revisions: changed / added / removed nodes
 * are drawn with their edges, together with a bounded number of unchanged nodes connected to them,
 * while the other untouched nodes stay out of the picture.
 */
object DiagramDiffer {

    /**
     * Turns two graphs into a change-only diagram. A node counts as changed if it was added,
     * removed, or had an attribute edited; an edge if it was added or removed. Every changed node is kept,
     * plus up to 24 unchanged nodes that are endpoints of changed edges or of edges touching a changed
     * node. If nothing differs, a note saying so is appended to [notes].
     */
    fun diffDiagrams(
        kind: String,
        root: String,
        title: String,
        base: DiagramGraph,
        head: DiagramGraph,
        notes: List<String>,
    ): ChangeDiagramResponse {
        val baseNodes = base.nodes.associateBy { it.id }
        val headNodes = head.nodes.associateBy { it.id }
        // Head ids come first and base-only ids follow. This order decides which 24 unchanged
        // nodes survive the take below.
        val nodeIds = headNodes.keys + baseNodes.keys
        val allNodes = nodeIds.map { id ->
            val baseNode = baseNodes[id]
            val headNode = headNodes[id]
            // Every id comes from one of the two maps, so baseNode is non-null whenever headNode
            // is null. The head copy wins for display fields.
            val representative = headNode ?: baseNode!!
            val changedAttributes =
                if (baseNode != null && headNode != null) {
                    (baseNode.attributes.keys + headNode.attributes.keys)
                        .filter { baseNode.attributes[it] != headNode.attributes[it] }
                } else {
                    emptyList()
                }
            // Presence is checked before attributes, so added and removed nodes never report attribute
            // edits. A key in only one revision compares against null and counts as changed.
            val status = when {
                baseNode == null -> "added"
                headNode == null -> "removed"
                changedAttributes.isNotEmpty() -> "changed"
                else -> "unchanged"
            }
            ChangeDiagramNode(
                id = id,
                label = representative.label,
                type = representative.type,
                group = representative.group,
                status = status,
                changes = changedAttributes.take(5),
                description = representative.file,
                severity = representative.line,
                // Removed nodes only exist in the base revision.
                revision = if (headNode != null) "head" else "base",
            )
        }

        // Edges are matched by their two ends only. An edge whose label differs is still
        // "unchanged", and duplicate keys keep the last edge.
        val baseEdges = base.edges.associateBy { it.from to it.to }
        val headEdges = head.edges.associateBy { it.from to it.to }
        val allEdges = (headEdges.keys + baseEdges.keys).map { key ->
            val edge = headEdges[key] ?: baseEdges.getValue(key)
            val status = when {
                key !in baseEdges -> "added"
                key !in headEdges -> "removed"
                else -> "unchanged"
            }
            ChangeDiagramEdge(edge.from, edge.to, edge.label, status)
        }

        val changedNodeIds = allNodes.filter { it.status != "unchanged" }.map { it.id }.toSet()
        val changedEdges = allEdges.filter { it.status != "unchanged" }
        val changedEdgeEnds = changedEdges.flatMap { listOf(it.from, it.to) }.toSet()
        val neighbourEdges = allEdges.filter { it.from in changedNodeIds || it.to in changedNodeIds }
        val neighbourEnds = neighbourEdges.flatMap { listOf(it.from, it.to) }.toSet()
        // Keep at most 24 untouched nodes connected to a change, for context.
        val contextIds = allNodes
            .filter { it.status == "unchanged" && (it.id in changedEdgeEnds || it.id in neighbourEnds) }
            .take(24)
            .map { it.id }
            .toSet()
        val keepIds = changedNodeIds + contextIds

        val nodes = allNodes.filter { it.id in keepIds }.sortedWith(compareBy({ statusRank(it) }, { it.id }))
        // An edge is drawn only when both ends are kept, so a changed edge to a node missing from
        // both graphs is dropped.
        val edges = allEdges.filter { it.from in keepIds && it.to in keepIds }
            .sortedWith(compareBy({ it.from }, { it.to }))
        // keepIds holds only ids from allNodes, so this is never negative. For example, 40 nodes
        // with 3 changed and 24 context gives 13.
        val hiddenUnchanged = allNodes.size - keepIds.size
        // changedEdgeEnds is empty exactly when no edge changed.
        val allNotes = if (changedNodeIds.isEmpty() && changedEdgeEnds.isEmpty()) {
            notes + "Nothing in this diagram differs between the two revisions."
        } else notes

        return ChangeDiagramResponse(
            kind = kind,
            root = root,
            title = title,
            nodes = nodes,
            edges = edges,
            hidden = hiddenUnchanged,
            notes = allNotes,
        )
    }

    /** Changed (0) → added (1) → removed (2) → unchanged (3). */
    private fun statusRank(node: ChangeDiagramNode): Int =
        listOf("changed", "added", "removed", "unchanged").indexOf(node.status)
}
