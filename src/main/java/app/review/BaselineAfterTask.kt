/*
 * Projects the baseline the change would leave. It takes the newest listed Scan made under the
 * review's rules stamp and drops every file the change touches. It then adds one count per
 * non-fixed charge in the reviewed scores and passes the result to the store's merge. The merge's
 * segment, lowered flag and above-baseline entries become the response. With no matching Scan the
 * counts start empty and scanned is false.
 */
package app.review

import com.altatix.client.response.AboveBaselineResponse
import com.altatix.client.response.BaselineAfterResponse
import com.altatix.codereview.health.Baseline

/**
 * What the stored baseline would say once the change is in: the latest Scan's counts under the same
 * rules, with the changed files' counts replaced by their head charges, compared without writing.
 */
internal class BaselineAfterTask(
    private val review: ReviewHealthService.ScoredChange,
    private val store: BaselineStore,
) {
    fun run(): BaselineAfterResponse {
        val input = review.result.input
        // Scans are kept under the folder's real path.
        val workspace = runCatching { input.root.toRealPath().toString() }.getOrDefault(input.root.toString())
        val stamp = review.rulesStamp
        // The last listed Scan with the same stamp is taken; Scans recorded under another rules
        // stamp are skipped.
        val scan = store.listScans(workspace).lastOrNull { it.rulesStamp == stamp }
        // Both the current and the previous path count as touched, so a renamed file's old counts
        // are dropped rather than kept beside the new ones.
        val touched = input.files.flatMap { listOfNotNull(it.path, it.previousPath) }.toSet()
        val counts = HashMap<Baseline.Key, Int>()
        scan?.let { store.loadCounts(it.id) }.orEmpty().filterKeys { it.file !in touched }.let(counts::putAll)
        // A "fixed" charge is gone at the head; the others are counted as a Scan counts them.
        for (score in review.scores) {
            for (charge in score.charges) {
                // Example: two kept charges of one rule in a.kt give Key(a.kt, rule) = 2,
                // replacing whatever the Scan held for a.kt.
                if (charge.state != "fixed") counts.merge(Baseline.Key(charge.file, charge.rule), 1, Int::plus)
            }
        }
        val merge = store.mergeBaseline(workspace, stamp, counts)
        return BaselineAfterResponse(
            rulesStamp = stamp,
            scanned = scan != null,
            newSegment = merge.newSegment,
            lowered = merge.lowered,
            overCount = merge.above.size,
            over = merge.above.map { AboveBaselineResponse(it.key.file, it.key.rule, it.baseline, it.now) },
        )
    }
}
