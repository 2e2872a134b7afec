package app.review

/**
 * Holds one edge's two node ids, plus the label it carries.
 */
class DiagramEdge(val from: String, val to: String, val label: String)
