/*
 * Implements the run store on the review_runs table: each public method opens a read or write
 * transaction on the database and hands it to a private extension in the companion. The store
 * instance is passed in for log (de)serialization and for the filter on workspace and range. Logs
 * are stored as the JSON text of DraftLogLine arrays; listRuns leaves the log columns out and
 * returns runs with empty logs, while findRun loads them. updateLog only touches rows whose state
 * is "running", so log updates count only before updateRun moves the state on, and saveTestResult
 * goes to whichever run of a range started last.
 */
package app.review

import com.altatix.client.Json
import com.altatix.client.response.DraftLogLine
import com.altatix.codereview.store.ReviewRun
import com.altatix.sqlite.SqliteDatabase
import org.jetbrains.exposed.v1.core.Column
import org.jetbrains.exposed.v1.core.Op
import org.jetbrains.exposed.v1.core.ResultRow
import org.jetbrains.exposed.v1.core.SortOrder
import org.jetbrains.exposed.v1.core.and
import org.jetbrains.exposed.v1.core.eq
import org.jetbrains.exposed.v1.jdbc.JdbcTransaction
import org.jetbrains.exposed.v1.jdbc.deleteWhere
import org.jetbrains.exposed.v1.jdbc.insert
import org.jetbrains.exposed.v1.jdbc.select
import org.jetbrains.exposed.v1.jdbc.selectAll
import org.jetbrains.exposed.v1.jdbc.update

/**
 * Persists [ReviewRun]s in the `review_runs` table of a [SqliteDatabase].
 */
class SqliteReviewRunStore(private val database: SqliteDatabase) : ReviewRunStore {
    /**
     * A run whose id is already stored breaks the primary key on id, so the insert fails instead
     * of replacing the row.
     */
    override fun saveRun(run: ReviewRun) = database.write { insertInTransaction(run, this@SqliteReviewRunStore) }

    /**
     * The stored review log is replaced with the given list as a whole, so callers pass the full
     * log so far, not just the new lines.
     */
    override fun updateLog(id: String, log: List<DraftLogLine>) =
        database.write { updateLogInTransaction(id, log, this@SqliteReviewRunStore) }

    /**
     * Unlike updateLog, this update has no condition on the state, so it also rewrites a run that
     * has already finished.
     */
    override fun updateRun(id: String, run: ReviewRun) =
        database.write { updateRunInTransaction(id, run, this@SqliteReviewRunStore) }

    /**
     * Targets the newest run by start time rather than a run id, so a run started later in the
     * same range takes the result instead.
     */
    override fun saveTestResult(
        workspace: String,
        range: String,
        testState: String,
        log: List<DraftLogLine>,
    ): Boolean = database.write { completeTestsInTransaction(workspace, range, testState, log, this@SqliteReviewRunStore) }

    override fun listRuns(workspace: String, range: String): List<ReviewRun> =
        database.read { listRunsInTransaction(workspace, range, this@SqliteReviewRunStore) }

    /**
     * Unlike listRuns, this returns both logs, parsed from their JSON text.
     */
    override fun findRun(workspace: String, range: String, id: String): ReviewRun? =
        database.read { findRunInTransaction(workspace, range, id, this@SqliteReviewRunStore) }

    override fun deleteRun(workspace: String, range: String, id: String): Boolean =
        database.write { deleteRunInTransaction(workspace, range, id) }

    /**
     * Used by the select-based queries, while the delete spells out the same conditions inline.
     */
    private fun workspaceRangeMatch(workspace: String, range: String): Op<Boolean> =
        ReviewRunTable.workspaceColumn eq workspace and (ReviewRunTable.rangeKeyColumn eq range)

    /**
     * With withLogs false, both logs come back empty, which looks the same as runs that really
     * have empty logs.
     */
    private fun ResultRow.toReviewRun(withLogs: Boolean): ReviewRun = ReviewRun(
        id = this[ReviewRunTable.idColumn],
        workspace = this[ReviewRunTable.workspaceColumn],
        range = this[ReviewRunTable.rangeKeyColumn],
        startedAt = this[ReviewRunTable.startedAtColumn],
        endedAt = this[ReviewRunTable.endedAtColumn],
        state = this[ReviewRunTable.stateColumn],
        provider = this[ReviewRunTable.providerColumn],
        model = this[ReviewRunTable.modelColumn],
        comments = this[ReviewRunTable.commentsColumn],
        calls = this[ReviewRunTable.callsColumn],
        inputTokens = this[ReviewRunTable.inputTokensColumn],
        outputTokens = this[ReviewRunTable.outputTokensColumn],
        log = if (withLogs) parseLog(this[ReviewRunTable.logColumn]) else emptyList(),
        testState = this[ReviewRunTable.testStateColumn],
        testLog = if (withLogs) this[ReviewRunTable.testLogColumn]?.let(::parseLog) ?: emptyList() else emptyList(),
    )

    /**
     * Serializes the whole list as one JSON array, the form parseLog reads back.
     */
    private fun serializeLog(log: List<DraftLogLine>): String = Json.mapper.writeValueAsString(log)

    // Unparseable log text yields an empty log.
    private fun parseLog(text: String): List<DraftLogLine> = runCatching {
        // Reading into an array type keeps the element type, which a plain List class would lose
        // to erasure.
        Json.mapper.readValue(text, Array<DraftLogLine>::class.java).toList()
    }.getOrElse { emptyList() }

    /**
     * The transaction bodies are JdbcTransaction extensions here, so each takes the store as an
     * argument to reach its private helpers.
     */
    companion object {
        // Columns for list queries: everything except the two log columns.
        private val summaryColumns: List<Column<*>> =
            ReviewRunTable.columns - ReviewRunTable.logColumn - ReviewRunTable.testLogColumn

        /**
         * Writes every field of the run, unlike updateRun, which touches only the outcome columns.
         */
        private fun JdbcTransaction.insertInTransaction(run: ReviewRun, store: SqliteReviewRunStore) {
            ReviewRunTable.insert {
                it[idColumn] = run.id
                it[workspaceColumn] = run.workspace
                it[rangeKeyColumn] = run.range
                // The start time orders listRuns and decides which run saveTestResult updates.
                it[startedAtColumn] = run.startedAt
                it[endedAtColumn] = run.endedAt
                it[stateColumn] = run.state
                it[providerColumn] = run.provider
                it[modelColumn] = run.model
                it[commentsColumn] = run.comments
                // Counters and token totals are stored as given, and updateRun later replaces them
                // rather than adding to them.
                it[callsColumn] = run.calls
                it[inputTokensColumn] = run.inputTokens
                it[outputTokensColumn] = run.outputTokens
                // The review log is always serialized, so an empty one is stored as "[]" rather
                // than NULL.
                it[logColumn] = store.serializeLog(run.log)
                it[testStateColumn] = run.testState
                // An empty test log is stored as NULL. Reading it back gives an empty list, so
                // empty and absent test logs look the same to callers.
                it[testLogColumn] = run.testLog.takeIf { log -> log.isNotEmpty() }?.let(store::serializeLog)
            }
        }

        // Only a run that is still running gets its log replaced.
        private fun JdbcTransaction.updateLogInTransaction(id: String, log: List<DraftLogLine>, store: SqliteReviewRunStore) {
            // Once updateRun moves the state away from "running", later log updates match no row
            // and are dropped without any signal.
            ReviewRunTable.update({ (ReviewRunTable.idColumn eq id) and (ReviewRunTable.stateColumn eq "running") }) { row ->
                row[ReviewRunTable.logColumn] = store.serializeLog(log)
            }
        }

        private fun JdbcTransaction.updateRunInTransaction(id: String, run: ReviewRun, store: SqliteReviewRunStore) {
            // Only the end time, state, counters and review log change. Workspace, range, start
            // time, provider, model and the test columns keep their stored values. An unknown id
            // changes nothing and reports nothing.
            ReviewRunTable.update({ ReviewRunTable.idColumn eq id }) { row ->
                row[ReviewRunTable.endedAtColumn] = run.endedAt
                // Setting any state other than "running" here closes the run to further updateLog
                // calls.
                row[ReviewRunTable.stateColumn] = run.state
                row[ReviewRunTable.commentsColumn] = run.comments
                row[ReviewRunTable.callsColumn] = run.calls
                row[ReviewRunTable.inputTokensColumn] = run.inputTokens
                row[ReviewRunTable.outputTokensColumn] = run.outputTokens
                // The review log is replaced as a whole, along with whatever updateLog wrote, so
                // run.log must hold the full log.
                row[ReviewRunTable.logColumn] = store.serializeLog(run.log)
            }
        }

        /**
         * The select and the update run in one write transaction, so the run picked as the newest
         * is the one that gets updated.
         */
        private fun JdbcTransaction.completeTestsInTransaction(
            workspace: String,
            range: String,
            testState: String,
            log: List<DraftLogLine>,
            store: SqliteReviewRunStore,
        ): Boolean {
            // The test result goes to the most recently started run of the workspace and range.
            val id = ReviewRunTable.select(ReviewRunTable.idColumn)
                .where(store.workspaceRangeMatch(workspace, range))
                .orderBy(ReviewRunTable.startedAtColumn, SortOrder.DESC)
                .limit(1)
                .firstOrNull()?.get(ReviewRunTable.idColumn) ?: return false

            // The update matches on id alone, since the select already applied the workspace and
            // range.
            val updated = ReviewRunTable.update({ ReviewRunTable.idColumn eq id }) { row ->
                row[ReviewRunTable.testStateColumn] = testState
                // This always writes the serialized text, so an empty log is stored as "[]" here,
                // not as NULL.
                row[ReviewRunTable.testLogColumn] = store.serializeLog(log)
            }
            // Also false when the update touched no row.
            return updated > 0
        }

        /**
         * Newest first. The rows are loaded without log columns, so every returned run has empty
         * log and testLog.
         */
        private fun JdbcTransaction.listRunsInTransaction(workspace: String, range: String,store: SqliteReviewRunStore): List<ReviewRun> =
            ReviewRunTable.select(summaryColumns)
                .where(store.workspaceRangeMatch(workspace, range))
                .orderBy(ReviewRunTable.startedAtColumn, SortOrder.DESC)
                .map { store.run { it.toReviewRun(withLogs = false) } }

        /**
         * Both workspace and range must match as well as the id, so an existing id under another
         * workspace or range gives null.
         */
        private fun JdbcTransaction.findRunInTransaction(workspace: String, range: String, id: String,store: SqliteReviewRunStore): ReviewRun? =
            ReviewRunTable.selectAll()
                .where(store.workspaceRangeMatch(workspace, range) and (ReviewRunTable.idColumn eq id))
                .firstOrNull()
                ?.let { store.run { it.toReviewRun(withLogs = true)} }

        /**
         * All three values must match. Returns true only when a row was removed.
         */
        private fun JdbcTransaction.deleteRunInTransaction(workspace: String, range: String, id: String): Boolean =
            ReviewRunTable.deleteWhere {
                (ReviewRunTable.workspaceColumn eq workspace) and
                        (rangeKeyColumn eq range) and
                        (idColumn eq id)
            } > 0
    }
}
