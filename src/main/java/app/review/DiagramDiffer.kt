package app.review

import com.altatix.client.response.ChangeDiagramEdge
import com.altatix.client.response.ChangeDiagramNode
import com.altatix.client.response.ChangeDiagramResponse

/**
 * Builds a change-focused diagram from two rule-bundle revisions: changed / added / removed rules
 * are drawn with their edges, together with a bounded number of unchanged rules connected to them,
 * while the other untouched rules stay out of the picture.
 */
object DiagramDiffer {

    /**
     * Turns two rule bundles into a change-only diagram. A node counts as changed if its rule was added,
     * removed, or had an option edited; an edge if it was added or removed. Every changed node is kept,
     * plus up to 24 unchanged rules that are endpoints of changed edges or of edges touching a changed
     * node. If nothing differs, a note saying so is appended to [notes].
     */
    fun diffDiagrams(
        kind: String,
        root: String,
        title: String,
        base: RuleBundle,
        head: RuleBundle,
        notes: List<String>,
    ): ChangeDiagramResponse {
        val baseRules = base.rules.associateBy { it.id }
        val headRules = head.rules.associateBy { it.id }
        // Head ids come first and base-only ids follow. This order decides which 24 unchanged
        // rules survive the take below.
        val ruleIds = headRules.keys + baseRules.keys
        val allNodes = ruleIds.map { id ->
            val baseRule = baseRules[id]
            val headRule = headRules[id]
            // Every id comes from one of the two maps, so baseRule is non-null whenever headRule
            // is null. The head copy wins for display fields.
            val representative = headRule ?: baseRule!!
            val changedOptions =
                if (baseRule != null && headRule != null) {
                    (baseRule.options.keys + headRule.options.keys)
                        .filter { baseRule.options[it] != headRule.options[it] }
                } else {
                    emptyList()
                }
            // Presence is checked before options, so added and removed rules never report option
            // edits. A key in only one revision compares against null and counts as changed.
            val status = when {
                baseRule == null -> "added"
                headRule == null -> "removed"
                changedOptions.isNotEmpty() -> "changed"
                else -> "unchanged"
            }
            ChangeDiagramNode(
                id = id,
                label = representative.title,
                type = representative.pattern,
                group = representative.hint,
                status = status,
                changes = changedOptions.take(5),
                description = representative.description,
                severity = representative.severity,
                // Removed rules only exist in the base revision.
                revision = if (headRule != null) "head" else "base",
            )
        }

        // Edges are matched by title and body only. A snippet whose source differs is still
        // "unchanged", and duplicate keys keep the last snippet.
        val baseEdges = base.snippets.associateBy { it.title to it.body }
        val headEdges = head.snippets.associateBy { it.title to it.body }
        val allEdges = (headEdges.keys + baseEdges.keys).map { key ->
            val edge = headEdges[key] ?: baseEdges.getValue(key)
            val status = when {
                key !in baseEdges -> "added"
                key !in headEdges -> "removed"
                else -> "unchanged"
            }
            ChangeDiagramEdge(edge.title, edge.body, edge.source, status)
        }

        val changedNodeIds = allNodes.filter { it.status != "unchanged" }.map { it.id }.toSet()
        val changedEdges = allEdges.filter { it.status != "unchanged" }
        val changedEdgeEnds = changedEdges.flatMap { listOf(it.from, it.to) }.toSet()
        val neighbourEdges = allEdges.filter { it.from in changedNodeIds || it.to in changedNodeIds }
        val neighbourEnds = neighbourEdges.flatMap { listOf(it.from, it.to) }.toSet()
        // Keep at most 24 untouched rules connected to a change, for context.
        val contextIds = allNodes
            .filter { it.status == "unchanged" && (it.id in changedEdgeEnds || it.id in neighbourEnds) }
            .take(24)
            .map { it.id }
            .toSet()
        val keepIds = changedNodeIds + contextIds

        val nodes = allNodes.filter { it.id in keepIds }.sortedWith(compareBy({ statusRank(it) }, { it.id }))
        // An edge is drawn only when both ends are kept, so a changed edge to a rule missing from
        // both bundles is dropped.
        val edges = allEdges.filter { it.from in keepIds && it.to in keepIds }
            .sortedWith(compareBy({ it.from }, { it.to }))
        // keepIds holds only ids from allNodes, so this is never negative. For example, 40 rules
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
