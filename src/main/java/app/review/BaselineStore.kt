/*
 * Records health scans and keeps one running baseline of per-file, per-rule counts for each
 * workspace and rules stamp pair in SQLite, through Exposed. saveScan is the only writer here:
 * inside one database.write block it inserts the scan row, then the scan's count rows, then swaps
 * the pair's baseline rows for the merge from Baseline.compareCounts. The read methods run in
 * database.read blocks. All methods share private helpers that build Exposed conditions over
 * HealthScanTable, ScanCountsTable and BaselineCountsTable.
 */
package app.review

import com.altatix.codereview.health.Baseline
import com.altatix.sqlite.SqliteDatabase
import java.util.UUID
import org.jetbrains.exposed.v1.core.Op
import org.jetbrains.exposed.v1.core.SortOrder
import org.jetbrains.exposed.v1.core.and
import org.jetbrains.exposed.v1.core.eq
import org.jetbrains.exposed.v1.core.statements.InsertStatement
import org.jetbrains.exposed.v1.jdbc.deleteWhere
import org.jetbrains.exposed.v1.jdbc.insert
import org.jetbrains.exposed.v1.jdbc.selectAll

/**
 * Persists health scans and baselines through the project [SqliteDatabase],
 * using Exposed for reads and writes.
 */
class BaselineStore(
    private val database: SqliteDatabase,
) {

    /**
     * Records [scan] and its counts, then replaces the stored baseline for this
     * workspace and rules stamp with the merged one. Returns the merge.
     *
     * A negative count fails with an [IllegalArgumentException].
     */
    fun saveScan(scan: Baseline.Scan): Baseline.Merge =
        database.write {
            // The earlier-scan check must run before the insert below, because afterwards the new
            // row would match and make exists true even on a pair's first scan; limit(1) with
            // any() only asks whether one matching row exists.
            val exists =
                HealthScanTable
                    .selectAll()
                    .where {
                        scanMatches(scan)
                    }.limit(1)
                    .any()
            // A random UUID string is 36 characters, within the 40-character id column, and the
            // same id links the scan row to each of its count rows.
            val id = UUID.randomUUID().toString()
            HealthScanTable.insert {
                it.writeScanRow(id, scan, this)
            }
            // Each count is checked as its row is written, so a negative count fails after the
            // scan row and any earlier count rows have been inserted in this write block.
            for ((key, n) in scan.counts) {
                require(n >= 0) {
                    "A count is never negative: ${key.file} ${key.rule} = $n."
                }
                ScanCountsTable.insert {
                    it.writeCountRow(id, key, n, this)
                }
            }

            // Only a workspace and rules stamp with an earlier scan has a baseline to compare against.
            val prev = if (exists) queryBaseline(scan.workspace, scan.rulesStamp) else null
            // On a first scan, say workspace w with stamp r and no earlier scan, compareCounts
            // receives null rather than the empty map queryBaseline would return.
            val merge = Baseline.compareCounts(prev, scan.counts)
            // Every baseline row for the pair is deleted before reinserting, so a key absent from
            // merge.baseline is dropped rather than left at its old count.
            BaselineCountsTable.deleteWhere {
                scanBaselineMatches(scan, this)
            }
            for ((key, n) in merge.baseline) {
                BaselineCountsTable.insert {
                    it.writeBaselineRow(scan, key, n, this)
                }
            }
            merge
        }

    /** The stored baseline for this workspace and rules stamp; empty when none is stored. */
    fun loadBaseline(
        workspace: String,
        rulesStamp: String,
    ): Map<Baseline.Key, Int> = database.read { queryBaseline(workspace, rulesStamp) }

    /**
     * Compares this run's [counts] against the stored baseline without folding
     * it in.
     */
    fun mergeBaseline(
        workspace: String,
        rulesStamp: String,
        counts: Map<Baseline.Key, Int>,
    ): Baseline.Merge =
        database.read {
            val exists =
                HealthScanTable
                    .selectAll()
                    .where {
                        baselineKeyMatches(workspace, rulesStamp)
                    }.limit(1)
                    .any()
            // This follows the same rule as saveScan: the stored baseline is passed only when a
            // scan row exists for the pair, otherwise null, and nothing is written.
            Baseline.compareCounts(if (exists) queryBaseline(workspace, rulesStamp) else null, counts)
        }

    /** This workspace's scans, oldest first. */
    fun listScans(workspace: String): List<Baseline.ScanRow> =
        database.read {
            // Rows are sorted by scannedAt ascending, and scans with equal timestamps come back in
            // whatever order the database returns them.
            HealthScanTable
                .selectAll()
                .where {
                    workspaceMatches(workspace)
                }.orderBy(HealthScanTable.scannedAt, SortOrder.ASC)
                .map {
                    Baseline.ScanRow(
                        it[HealthScanTable.id],
                        it[HealthScanTable.commitSha],
                        it[HealthScanTable.rulesStamp],
                        it[HealthScanTable.average],
                        it[HealthScanTable.hotspots],
                        it[HealthScanTable.scannedAt],
                    )
                }
        }

    /** The counts recorded for one scan. */
    fun loadCounts(scanId: String): Map<Baseline.Key, Int> =
        database.read {
            // associate keeps the last row when two rows share a file and rule, and an unknown
            // scanId yields an empty map.
            ScanCountsTable
                .selectAll()
                .where {
                    scanIdMatches(scanId)
                }.associate {
                    Baseline.Key(it[ScanCountsTable.file], it[ScanCountsTable.rule]) to it[ScanCountsTable.count]
                }
        }

    /**
     * Reads the pair's baseline rows without opening a transaction of its own, so it is only
     * called from inside the read or write blocks above.
     */
    private fun queryBaseline(
        workspace: String,
        rulesStamp: String,
    ): Map<Baseline.Key, Int> {
        // LinkedHashMap keeps keys in the order rows arrive, and a repeated key overwrites the
        // earlier count.
        val baseline = LinkedHashMap<Baseline.Key, Int>()
        BaselineCountsTable
            .selectAll()
            .where {
                baselineFilter(workspace, rulesStamp)
            }.forEach {
                baseline[Baseline.Key(it[BaselineCountsTable.fileColumn], it[BaselineCountsTable.ruleColumn])] =
                    it[BaselineCountsTable.countColumn]
            }
        return baseline
    }

    /**
     * This is the same workspace and rules stamp condition as baselineKeyMatches, built from a
     * scan.
     */
    private fun scanMatches(scan: Baseline.Scan): Op<Boolean> =
        (HealthScanTable.workspace eq scan.workspace) and
            (HealthScanTable.rulesStamp eq scan.rulesStamp)

    private fun InsertStatement<Number>.writeScanRow(
        id: String,
        scan: Baseline.Scan,
        table: HealthScanTable,
    ) {
        // The scan's commit goes into the commitSha column, and average and hotspots may be null
        // because both columns are nullable.
        this[HealthScanTable.id] = id
        this[HealthScanTable.workspace] = scan.workspace
        this[HealthScanTable.commitSha] = scan.commit
        this[HealthScanTable.rulesStamp] = scan.rulesStamp
        this[HealthScanTable.average] = scan.average
        this[HealthScanTable.hotspots] = scan.hotspots
        this[HealthScanTable.scannedAt] = scan.at
    }

    private fun InsertStatement<Number>.writeCountRow(
        scanId: String,
        key: Baseline.Key,
        n: Int,
        table: ScanCountsTable,
    ) {
        this[ScanCountsTable.scanId] = scanId
        this[ScanCountsTable.file] = key.file
        this[ScanCountsTable.rule] = key.rule
        this[ScanCountsTable.count] = n
    }

    /**
     * Builds the same condition as baselineFilter from a scan, selecting the rows saveScan
     * replaces.
     */
    private fun scanBaselineMatches(
        scan: Baseline.Scan,
        table: BaselineCountsTable,
    ): Op<Boolean> =
        (BaselineCountsTable.workspaceColumn eq scan.workspace) and
            (BaselineCountsTable.rulesStampColumn eq scan.rulesStamp)

    private fun InsertStatement<Number>.writeBaselineRow(
        scan: Baseline.Scan,
        key: Baseline.Key,
        n: Int,
        table: BaselineCountsTable,
    ) {
        this[BaselineCountsTable.workspaceColumn] = scan.workspace
        this[BaselineCountsTable.rulesStampColumn] = scan.rulesStamp
        this[BaselineCountsTable.fileColumn] = key.file
        this[BaselineCountsTable.ruleColumn] = key.rule
        this[BaselineCountsTable.countColumn] = n
    }

    private fun baselineKeyMatches(
        workspace: String,
        rulesStamp: String,
    ): Op<Boolean> =
        (HealthScanTable.workspace eq workspace) and
            (HealthScanTable.rulesStamp eq rulesStamp)

    private fun baselineFilter(
        workspace: String,
        rulesStamp: String,
    ): Op<Boolean> =
        (BaselineCountsTable.workspaceColumn eq workspace) and
            (BaselineCountsTable.rulesStampColumn eq rulesStamp)

    private fun workspaceMatches(workspace: String): Op<Boolean> = HealthScanTable.workspace eq workspace

    private fun scanIdMatches(scanId: String): Op<Boolean> = ScanCountsTable.scanId eq scanId
}
