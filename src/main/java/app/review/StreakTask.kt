/*
 * Measures the current run of non-falling Scan averages for the open folder. When no folder is
 * open, it returns zero length, zero scans and no start time.
 */
package app.review

import com.altatix.client.response.StreakResponse

/**
 * The run of Scans, newest last, under the newest rules, whose average did not fall
 * ([RunLengthCounter]); Scans without an average are left out.
 */
internal class StreakTask(
    private val service: ReviewHealthService,
) {
    fun run(): StreakResponse {
        val root = service.rootPath ?: return StreakResponse(length = 0, scans = 0, since = null)
        val scans = service.scans?.listScans(root).orEmpty().filter { it.average != null }
        // The `!!` cannot throw, because the line above keeps only Scans that have an average. The
        // counter and the index below both work on this filtered list.
        val samples = scans.map { RunLengthCounter.Sample(it.average!!, null, it.rulesStamp) }
        val length = RunLengthCounter.countTrend(samples)
        // The run is made of the last `length` scans, so it starts at index scans.size - length.
        // For example, 5 scans with a run of 2 start at index 3.
        return StreakResponse(
            length = length,
            scans = scans.size,
            since = if (length > 0) scans[scans.size - length].at else null,
        )
    }
}
