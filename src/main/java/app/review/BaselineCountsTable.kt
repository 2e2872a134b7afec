package app.review

import org.jetbrains.exposed.v1.core.Column
import org.jetbrains.exposed.v1.core.Table

// Per-file rule counts of a baseline, keyed by workspace and rules stamp.
internal object BaselineCountsTable : Table("baseline_counts") {
    val workspaceColumn: Column<String> = varchar("workspace", 1024)
    val rulesStampColumn: Column<String> = varchar("rules_stamp", 100)
    val fileColumn: Column<String> = varchar("file", 1024)
    val ruleColumn: Column<String> = varchar("rule", 200)
    val countColumn: Column<Int> = integer("count")

    /**
     * One count per workspace, rules stamp, file and rule. A new rules stamp keeps its rows apart
     * from earlier ones.
     */
    override val primaryKey = PrimaryKey(workspaceColumn, rulesStampColumn, fileColumn, ruleColumn)
}
