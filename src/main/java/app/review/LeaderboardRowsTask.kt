package app.review

import com.altatix.client.response.LeaderboardRowResponse
import com.altatix.codereview.health.Baseline
import com.altatix.codereview.health.HealthScan
import com.altatix.codereview.health.LocalLeaderboard
import java.nio.file.Path

/**
 * Builds the leaderboard rows ([collectRows]): attributes each transition between
 * consecutive health scans with the same rules stamp to per-contributor net fixed
 * counts and commit counts, summed over all such transitions.
 */
class LeaderboardRowsTask(
    private val service: ReviewHealthService,
) {
    suspend fun collectRows(): List<LeaderboardRowResponse> {
        val root = service.rootPath ?: return emptyList()
        val store = service.scans ?: return emptyList()
        // Consecutive scan pairs with the same rules stamp and different commits;
        // transitions across a rules change are excluded.
        val transitions: List<Pair<Baseline.ScanRow, Baseline.ScanRow>> = store
            .listScans(root)
            .zipWithNext()
            .filter { (former, latter) ->
                former.rulesStamp == latter.rulesStamp && former.commit != latter.commit
            }
        if (transitions.isEmpty()) return emptyList()
        // Reaches back the lookback span before the first pair's earlier scan; an unopenable
        // repository yields no commits, so every pair is skipped.
        val commits =
            GitHistoryReader.open(Path.of(root))?.use { history ->
                history
                    .log(
                        transitions.first().first.at - HealthScan.DEFAULT_WINDOW.toMillis(),
                        history.head(),
                    ).commits
            } ?: emptyList()
        val byContributor = HashMap<String, Triple<String, Double, Int>>()
        for ((former, later) in transitions) {
            // The later scan's commit comes first in the history list.
            val lo = commits.indexOfFirst { it.sha == later.commit }
            val hi = commits.indexOfFirst { it.sha == former.commit }
            // Skips pairs whose commits are absent from the history or not in newer-first order.
            if (lo < 0 || hi <= lo) continue
            // Covers the later commit up to, not including, the former: lo=2, hi=5 takes commits
            // 2, 3 and 4.
            val board =
                LocalLeaderboard.buildBoard(
                    store.loadCounts(former.id),
                    store.loadCounts(later.id),
                    commits.subList(lo, hi),
                )
            for (entry in board.entries) {
                // Totals are keyed by email; the first author name seen is kept.
                val previous = byContributor[entry.email]
                byContributor[entry.email] = Triple(
                    previous?.first ?: entry.author,
                    (previous?.second ?: 0.0) + entry.netFixed,
                    (previous?.third ?: 0) + entry.commits,
                )
            }
        }
        return byContributor.values
            .map { (author, netFixed, commits) ->
                LeaderboardRowResponse(author, netFixed, commits)
            }.sortedWith(LeaderboardTieBreak(LeaderboardNetFixedOrder))
    }
}
