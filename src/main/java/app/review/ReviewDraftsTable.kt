/*
 * Declares the Exposed schema for stored review drafts, with posting details, review settings and
 * counts in one row, timestamps as long values and optional details in nullable columns. Rows are
 * addressed by workspace plus range key.
 */
package app.review

import org.jetbrains.exposed.v1.core.Column
import org.jetbrains.exposed.v1.core.Table

/** One draft per (workspace, range key): the submission envelope (summary/event/model) plus counters. */
object ReviewDraftsTable : Table("review_drafts") {
    val workspace = varchar("workspace", 1024)
    val rangeKey = varchar("range_key", 100)
    val summary = text("summary")
    val event = varchar("event", 20)
    val pullRequest = integer("pull_request").nullable()
    val postedUrl = varchar("posted_url", 500).nullable()
    val postedAt = long("posted_at").nullable()
    val model = varchar("model", 120).nullable()

    val cases = integer("cases")
    val threads = integer("threads")
    val updatedAt = long("updated_at")
    val strictness = varchar("strictness", 20).nullable()
    val personas = varchar("personas", 300).nullable()
    val proposed = integer("proposed").nullable()
    val dropped = text("dropped").nullable()
    val omitted = text("omitted").nullable()
    val walk = text("walk").nullable()
    val provider = varchar("provider", 20).nullable()
    val requirements = text("requirements").nullable()

    /**
     * Composite key: inserting a second row for the same workspace and range key violates the key,
     * so each pair holds at most one draft row.
     */
    override val primaryKey = PrimaryKey(workspace, rangeKey)
}
