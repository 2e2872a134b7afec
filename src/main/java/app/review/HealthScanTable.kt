package app.review

import org.jetbrains.exposed.v1.core.Table

/**
 * One health scan. Its per-key counts are stored in [ScanCountsTable], keyed
 * by [id].
 *
 * [average] and [hotspots] are nullable.
 */
object HealthScanTable : Table("health_scans") {
    /**
     * Holds the 36-character UUID strings written by BaselineStore.saveScan.
     */
    val id = varchar("id", 40)
    val workspace = varchar("workspace", 1024)
    val commitSha = varchar("commit_sha", 64)
    val rulesStamp = varchar("rules_stamp", 100)
    val average = double("average").nullable()
    val hotspots = double("hotspots").nullable()
    /**
     * listScans orders by this, oldest first.
     */
    val scannedAt = long("scanned_at")

    override val primaryKey = PrimaryKey(id)
}
