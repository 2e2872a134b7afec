/*
 * Models the change briefing and its diagrams. ChangeBriefingResponse carries the reading stops,
 * the behaviour list and the data flow. Data-flow groups hold BriefingChange entries, and
 * BriefingCall links two of those entries by their id. Change diagrams join their edges to nodes
 * by node id. InfraDiagram and DatabaseDiagram describe a Terraform folder and an SQL schema, with
 * file and line positions.
 */
package com.altatix.client.response

/** The change briefing: the reading stops, behaviour changes, diagram choices and the data flow of the change. */
data class ChangeBriefingResponse(
    val owner: String,
    val repo: String,
    val casesReady: Boolean,
    val stops: List<BriefingStop>,
    val behavior: List<BriefingBehavior>,
    val changedFiles: Int,
    val unplaced: Int,
    val diagramChoices: List<DiagramChoice>,
    val summary: String?,
    val intake: List<String>,
    val diagram: String,
    val dataFlow: List<BriefingGroup>,
    val dataFlowChanged: List<String>,
    val dataFlowCalls: List<BriefingCall>,
)

/** One stop of the reading order; `group` is its role (start, behavior, tests, supporting, mechanical). */
data class BriefingStop(
    val id: String,
    val group: String,
    val title: String,
    val why: String,
    val files: List<BriefingFile>,
    val caseId: String?,
    val caption: String? = null,
    val anchor: CodeLocation? = null,
)

/**
 * One file of a stop, with its status and its added and removed line counts.
 */
data class BriefingFile(
    val path: String,
    val status: String,
    val added: Int,
    val removed: Int,
)

/**
 * One behaviour change, with its reasons and its files as plain path strings rather than
 * BriefingFile entries.
 */
data class BriefingBehavior(
    val id: String,
    val kind: String,
    val title: String,
    val reasons: List<String>,
    val files: List<String>,
)

/** A group of the data flow: an area of the code (`type` "area") or a kind of file ("kind"). */
data class BriefingGroup(
    val id: String,
    val name: String,
    val type: String,
    val kicker: String,
    val path: String?,
    val added: Int,
    val removed: Int,
    val newFunctions: Int,
    val changedFunctions: Int,
    val removedFunctions: Int,
    val changes: List<BriefingChange>,
    val files: List<BriefingGroupFile>,
    val nonCode: Boolean,
)

/**
 * A file of a data-flow group, with its kind and a changeCount next to its line counts.
 */
data class BriefingGroupFile(
    val path: String,
    val status: String,
    val added: Int,
    val removed: Int,
    val kind: String,
    val changeCount: Int,
)

/** One changed declaration in the data flow; `kind` is "code" or "test". */
data class BriefingChange(
    val id: String,
    val symbol: String,
    val headline: String,
    val status: String,
    val kind: String,
    val tags: List<String>,
    val file: String,
    val severity: String?,
    val base: BriefingLines?,
    val head: BriefingLines?,
    val baseSignature: String?,
    val headSignature: String?,
    val evidence: List<String>,
    val callers: Int?,
    val caseId: String,
    val symbolId: String?,
    val rank: Int,
)

/**
 * A line span on one side; a BriefingChange holds one for base and one for head, and either may be
 * null.
 */
data class BriefingLines(val startLine: Int, val endLine: Int)

/** A call between two changes of the data flow, by change id. */
data class BriefingCall(val from: String, val to: String)

/** A diagram the briefing offers for the change, with why it is worth opening. */
data class DiagramChoice(
    val kind: String,
    val blurb: String,
    val title: String? = null,
    val scope: String? = null,
    val risk: String? = null,
    val riskFinding: String? = null,
    val anchorLine: Int? = null,
)

/** A before/after diagram of one kind ("infrastructure", "database") under `root`. */
data class ChangeDiagramResponse(
    val kind: String,
    val root: String,
    val title: String,
    val nodes: List<ChangeDiagramNode>,
    val edges: List<ChangeDiagramEdge>,
    val hidden: Int,
    val notes: List<String>,
)

/** A node of a change diagram; `status` is added, removed, changed or unchanged, `changes` the options that differ. */
data class ChangeDiagramNode(
    val id: String,
    val label: String,
    val type: String,
    val group: String?,
    val status: String,
    val changes: List<String>,
    val description: String? = null,
    val severity: Int? = null,
    val revision: String = "head",
)

/**
 * An edge between two nodes of a change diagram, named by node id, with its own status.
 */
data class ChangeDiagramEdge(
    val from: String,
    val to: String,
    val label: String,
    val status: String,
)

/**
 * A diagram rendered as Markdown in a single string.
 */
data class DiagramMarkdownResponse(val markdown: String)

/** The components of a Terraform folder, their groups and the links between them. */
data class InfraDiagram(
    val groups: List<Group> = emptyList(),
    val nodes: List<Node> = emptyList(),
    val edges: List<Edge> = emptyList(),
) {
    // A group that a Node can name in its nullable group field.
    data class Group(val id: String, val label: String)

    // One component, with its service and type and the file and line span it is found at.
    data class Node(
        val id: String,
        val name: String,
        val service: String,
        val type: String,
        val group: String?,
        val file: String,
        val line: Int,
        val endLine: Int,
    )

    // A labelled link between two node ids.
    data class Edge(val from: String, val to: String, val label: String)
}

/** The tables of an SQL schema and the foreign keys between them. */
data class DatabaseDiagram(
    val tables: List<Table> = emptyList(),
    val edges: List<Edge> = emptyList(),
) {
    /**
     * A table, with its columns, its primary-key column names, and the file and line it is found
     * at.
     */
    data class Table(
        val id: String,
        val name: String,
        val file: String,
        val line: Int,
        val columns: List<Column>,
        val primaryKey: List<String>,
    )

    /**
     * One column; defaultValue may be null.
     */
    data class Column(
        val name: String,
        val type: String,
        val nullable: Boolean,
        val defaultValue: String? = null,
    )

    /**
     * A foreign key from one table id to another, with its column names.
     */
    data class Edge(val from: String, val to: String, val columns: List<String>)
}
