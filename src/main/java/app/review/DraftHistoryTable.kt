package app.review

import org.jetbrains.exposed.v1.core.Table

/**
 * Saved snapshots of a workspace's drafts, each with the time and reason it was taken.
 */
object DraftHistoryTable : Table("draft_history") {
    val id = varchar("id", 40)
    val workspace = varchar("workspace", 1024)
    /**
     * Indexed for lookups by range key; many snapshots may share one.
     */
    val rangeKey = varchar("range_key", 100).index()
    val createdAt = long("created_at")
    val reason = varchar("reason", 20)
    val snapshot = text("snapshot")

    override val primaryKey = PrimaryKey(id)
}
