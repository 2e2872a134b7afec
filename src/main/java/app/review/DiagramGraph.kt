package app.review

/** A diagram's nodes and the edges between them. */
class DiagramGraph(val nodes: List<DiagramNode>, val edges: List<DiagramEdge>)
