/*
 * Exposed table definition for draft comments, keyed by id, with range_key indexed. Only
 * startLine, originLabel, persona and evidence are nullable, so every other column needs a value
 * on insert. Because id is the primary key, a second row with the same id is rejected.
 */
package app.review

import org.jetbrains.exposed.v1.core.Table

/**
 * Persisted review drafts, one row per draft comment.
 */
object DraftCommentsTable : Table("draft_comments") {
    val id = varchar("id", 40)
    val workspace = varchar("workspace", 1024)
    val rangeKey = varchar("range_key", 100).index()
    val file = varchar("file", 1024)
    val side = varchar("side", 8)
    val line = integer("line")
    val startLine = integer("start_line").nullable()
    val body = text("body")
    val severity = varchar("severity", 20)
    val origin = varchar("origin", 80)
    val originLabel = varchar("origin_label", 300).nullable()
    val persona = varchar("persona", 40).nullable()
    val evidence = text("evidence").nullable()
    val status = varchar("status", 20)
    val edited = bool("edited")
    val posted = bool("posted")
    val position = integer("position")

    override val primaryKey = PrimaryKey(id)
}
