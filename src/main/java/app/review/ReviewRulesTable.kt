/*
 * Maps the review_rules table with Exposed. The primary key spans workspace and id, so a rule id
 * may recur across workspaces but not within one.
 */
package app.review

import org.jetbrains.exposed.v1.core.Table

object ReviewRulesTable : Table("review_rules") {
  val idColumn = varchar("id", 40)
  val workspaceColumn = varchar("workspace", 1024).index()
  val titleColumn = varchar("title", 120)
  val textColumn = text("text")
  val pathsColumn = text("paths")
  val enabledColumn = bool("enabled")
  val createdAtColumn = long("created_at")

  override val primaryKey = PrimaryKey(workspaceColumn, idColumn)
}
