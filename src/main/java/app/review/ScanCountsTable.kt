package app.review

import org.jetbrains.exposed.v1.core.Table

/**
 * Recorded finding count for each `(scan, file, rule)`.
 */
object ScanCountsTable : Table("scan_counts") {
    val scanId = varchar("scan_id", 40)
    val file = varchar("file", 1024)
    val rule = varchar("rule", 200)
    val count = integer("count")

    /**
     * One row per scan, file and rule; inserting the same triple twice conflicts.
     */
    override val primaryKey = PrimaryKey(scanId, file, rule)
}
