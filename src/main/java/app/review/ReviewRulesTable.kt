package app.review

import org.jetbrains.exposed.v1.core.Table

/**
 * Ids are limited to 40 characters and titles to 120. The workspace column is indexed.
 */
object ReviewRulesTable : Table("review_rules") {
  val id = varchar("id", 40)
  val workspace = varchar("workspace", 1024).index()
  val title = varchar("title", 120)
  val text = text("text")
  val paths = text("paths")
  val enabled = bool("enabled")
  val createdAt = long("created_at")

  override val primaryKey = PrimaryKey(id)
}
