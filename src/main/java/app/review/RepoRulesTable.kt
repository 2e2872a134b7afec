/*
 * Declares the repo_rules table, with one row per workspace, keyed by workspace, holding a text
 * document and a long update time.
 */
package app.review

import org.jetbrains.exposed.v1.core.Column
import org.jetbrains.exposed.v1.core.Table

object RepoRulesTable : Table("repo_rules") {
    val workspaceColumn: Column<String> = varchar("workspace", 1024)
    val documentColumn: Column<String> = text("document")
    val updatedAtColumn: Column<Long> = long("updated_at")

    override val primaryKey: PrimaryKey = PrimaryKey(workspaceColumn)
}
