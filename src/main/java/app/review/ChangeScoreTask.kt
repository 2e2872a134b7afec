/*
 * Computes a before and after score for the whole change by pairing each changed file with its
 * score. The base side is charged with every charge that is not new, over the base line count. The
 * head side is charged with every charge that is not fixed, over the head line count. ScoreCounter
 * turns the totals into scores, and the fixed, introduced and file counts come from the delta and
 * scored change.
 */
package app.review

import com.altatix.client.response.ChangeScoreResponse
import com.altatix.client.response.HealthDeltaResponse

/**
 * The score of a change as a whole, before and after it, on the 0..10 scale of [ScoreCalculator]:
 * each side counts its charged blockers and other charges over its lines.
 */
internal class ChangeScoreTask(
    private val result: ReviewReportCache.DeltaSnapshot,
    private val scored: ReviewHealthService.ScoredChange,
    private val delta: HealthDeltaResponse,
) {
    fun run(): ChangeScoreResponse {
        val before = ReviewHealthService.ScoreCounter()
        val after = ReviewHealthService.ScoreCounter()
        // Scores come in the order of the changed files. A "fixed" charge was on the base side
        // only, a "new" one on the head side only, a "kept" one on both.
        for ((file, score) in result.input.files.zip(scored.scores)) {
            before.addCharges(file.baseLines.size, score.charges.filter { it.state != "new" })
            after.addCharges(file.headLines.size, score.charges.filter { it.state != "fixed" })
        }
        return ChangeScoreResponse(
            before = before.toScore(),
            after = after.toScore(),
            fixed = delta.fixed + delta.fixedByDeletion,
            introduced = delta.introduced,
            files = scored.files.size,
            rules = scored.rulesStamp,
        )
    }
}
