/*
 * Stores each workspace's RepoRules as a single JSON document in RepoRulesTable, reading through
 * database.read and writing through database.write. A read falls back to a default RepoRules()
 * when there is no row or the stored text does not parse. A write serializes the whole object and
 * replaces the document and timestamp of the row.
 */
package app.review

import com.altatix.client.Json
import com.altatix.codereview.tuning.RepoRules
import com.altatix.sqlite.SqliteDatabase
import org.jetbrains.exposed.v1.core.Op
import org.jetbrains.exposed.v1.core.eq
import org.jetbrains.exposed.v1.core.statements.InsertStatement
import org.jetbrains.exposed.v1.core.statements.UpdateStatement
import org.jetbrains.exposed.v1.jdbc.JdbcTransaction
import org.jetbrains.exposed.v1.jdbc.insert
import org.jetbrains.exposed.v1.jdbc.selectAll
import org.jetbrains.exposed.v1.jdbc.update

/** SQLite [RepoRulesStore] over Exposed; the whole [RepoRules] is one JSON document per workspace. */
class SqliteRepoRulesStore(private val database: SqliteDatabase) : RepoRulesStore {

    override fun getRules(workspace: String): RepoRules = database.read { queryRules(workspace) }

    override fun setRules(workspace: String, rules: RepoRules) {
        database.write { writeRules(rules, workspace) }
    }

    private fun workspaceColumnFilter(workspace: String): Op<Boolean> =
        RepoRulesTable.workspaceColumn eq workspace

    /**
     * A missing row and a document Jackson cannot read as RepoRules both give a default
     * RepoRules(), so an unreadable document reads like an absent one.
     */
    private fun JdbcTransaction.queryRules(workspace: String): RepoRules =
        RepoRulesTable.selectAll()
            .where { workspaceColumnFilter(workspace) }
            .firstOrNull()
            ?.let { runCatching { Json.mapper.readValue(it[RepoRulesTable.documentColumn], RepoRules::class.java) }.getOrNull() }
            ?: RepoRules()

    private fun setUpdateValues(document: String, table: RepoRulesTable, statement: UpdateStatement) {
        statement[table.documentColumn] = document
        // updated_at holds milliseconds since the epoch and is refreshed on every save.
        statement[table.updatedAtColumn] = System.currentTimeMillis()
    }

    private fun setInsertValues(workspace: String, document: String, table: RepoRulesTable, statement: InsertStatement<*>) {
        statement[RepoRulesTable.workspaceColumn] = workspace
        statement[table.documentColumn] = document
        statement[table.updatedAtColumn] = System.currentTimeMillis()
    }

    /**
     * An update is tried first, and an insert runs only when no row matched. The first save for a
     * workspace therefore creates its row, and later saves replace the document. Both steps run
     * inside the one database.write call.
     */
    private fun JdbcTransaction.writeRules(rules: RepoRules, workspace: String) {
        val document = Json.mapper.writeValueAsString(rules)
        val updated = RepoRulesTable.update({ workspaceColumnFilter(workspace) }) { statement -> setUpdateValues(document, RepoRulesTable, statement) }
        if (updated == 0) {
            RepoRulesTable.insert { statement -> setInsertValues(workspace, document, RepoRulesTable, statement) }
        }
    }
}
