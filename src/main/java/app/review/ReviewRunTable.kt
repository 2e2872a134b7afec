/*
 * Maps review runs to the "review_runs" table through Exposed. Each row is keyed by a string id,
 * and range_key gets its own secondary index.
 */
package app.review

import org.jetbrains.exposed.v1.core.Column
import org.jetbrains.exposed.v1.core.Table

/** One row per review run; the review and test logs are stored as JSON text. */
object ReviewRunTable : Table("review_runs") {
    val idColumn: Column<String> = varchar("id", 40)
    val workspaceColumn: Column<String> = varchar("workspace", 1024)
    /**
     * Only this column besides the key is indexed, so lookups by range key avoid a full table
     * scan.
     */
    val rangeKeyColumn: Column<String> = varchar("range_key", 100).index()
    val startedAtColumn: Column<Long> = long("started_at")
    /**
     * Nullable, so a row can be stored before an end time is known.
     */
    val endedAtColumn: Column<Long?> = long("ended_at").nullable()
    val stateColumn: Column<String> = varchar("state", 20)
    val providerColumn: Column<String?> = varchar("provider", 20).nullable()
    val modelColumn: Column<String?> = varchar("model", 120).nullable()
    val commentsColumn: Column<Int> = integer("comments")
    val callsColumn: Column<Int> = integer("calls")
    val inputTokensColumn: Column<Long> = long("input_tokens")
    val outputTokensColumn: Column<Long> = long("output_tokens")
    val logColumn: Column<String> = text("review_log")
    /**
     * Both test columns are nullable, so a run can be saved with no test data.
     */
    val testStateColumn: Column<String?> = varchar("test_state", 20).nullable()
    val testLogColumn: Column<String?> = text("test_log").nullable()

    /**
     * Duplicate ids are rejected by the database.
     */
    override val primaryKey = PrimaryKey(idColumn)
}
