/*
 * Stores one verdict per finding id in SQLite and turns a workspace's verdicts into per-rule noise
 * rates. Writes go through database.write, which deletes any row with the id and then inserts the
 * new one. Reads go through database.read, which selects the workspace's rows, groups their real
 * flags by rule and passes the total and not-real counts to NoiseRateCalculator.
 */
package app.review

import com.altatix.codereview.health.NoiseRate
import com.altatix.sqlite.SqliteDatabase
import org.jetbrains.exposed.v1.core.eq
import org.jetbrains.exposed.v1.core.statements.InsertStatement
import org.jetbrains.exposed.v1.jdbc.JdbcTransaction
import org.jetbrains.exposed.v1.jdbc.deleteWhere
import org.jetbrains.exposed.v1.jdbc.insert
import org.jetbrains.exposed.v1.jdbc.selectAll

/**
 * SQLite-backed [NoiseRateStore] of per-finding verdicts.
 */
class VerdictStore(private val database: SqliteDatabase) : NoiseRateStore {

    private fun byId(id: String) = StoredVerdictsTable.id eq id

    private fun fillRow(
        id: String, workspace: String, rule: String, real: Boolean, judgedAt: Long,
        table: StoredVerdictsTable, statement: InsertStatement<Number>,
    ) {
        statement[StoredVerdictsTable.id] = id
        statement[StoredVerdictsTable.workspace] = workspace
        statement[StoredVerdictsTable.rule] = rule
        statement[StoredVerdictsTable.real] = real
        statement[StoredVerdictsTable.judgedAt] = judgedAt
    }

    /** Replaces any stored verdict with the same id. */
    private fun replaceVerdict(
        id: String, workspace: String, rule: String, real: Boolean, judgedAt: Long, transaction: JdbcTransaction,
    ) {
        // Deleting first keeps the id primary key from rejecting a second verdict for the same
        // finding, so the latest call wins.
        StoredVerdictsTable.deleteWhere { byId(id) }
        StoredVerdictsTable.insert { fillRow(id, workspace, rule, real, judgedAt, this, it) }
    }

    override fun recordNoise(id: String, workspace: String, rule: String, real: Boolean, judgedAt: Long) {
        database.write { replaceVerdict(id, workspace, rule, real, judgedAt, this) }
    }

    private fun byWorkspace(workspace: String) = StoredVerdictsTable.workspace eq workspace

    /** Groups the workspace's verdicts by rule; a verdict that is not real counts as noise. */
    private fun loadNoiseRates(
        workspace: String,
        transaction: JdbcTransaction,
    ): Map<String, NoiseRate> = StoredVerdictsTable.selectAll()
        .where { byWorkspace(workspace) }
        .groupBy({ it[StoredVerdictsTable.rule] }, { it[StoredVerdictsTable.real] })
        .mapValues { (_, reals) ->
            NoiseRateCalculator.rateNoise(reals.size, reals.count { !it })
        }

    /**
     * For example, verdicts for rule R with real flags true, false and false give rateNoise(3, 2).
     * A rule with no verdicts in the workspace has no entry in the map.
     */
    override fun getNoiseRates(workspace: String): Map<String, NoiseRate> {
        return database.read { loadNoiseRates(workspace, this) }
    }
}
