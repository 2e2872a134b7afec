package app.review

import com.altatix.codereview.github.week.PullHistory
import com.altatix.codereview.github.week.PullRecord
import com.altatix.codereview.github.week.RepositoryHistory

import java.time.Instant

/**
 * Converts the per-repository histories into the single [PullHistory] model.
 *
 * Each repository contributes its mirror's pull requests plus the locally derived ones the
 * mirror does not hold.
 */
internal object PullHistoryBuilder {

    /**
     * Merges all repositories into one [PullHistory]. Failed repositories still contribute
     * their pulls; their failures are described on the model.
     */
    fun buildPullHistory(histories: List<RepositoryHistory>): PullHistory {
        val pulls = histories.flatMap(::collectPulls)
        // A failure here does not drop the repository: its pulls are still collected above.
        val failed = histories.filter { it.github.failed != null }
        return PullHistory(
            pulls = pulls,
            complete = histories.all { it.github.complete },
            fetchedAt = histories.mapNotNull { it.github.fetchedAt.takeIf { ms -> ms > 0 } }.minOrNull() ?: 0L,
            from = histories.map { it.github.from }.let { froms ->
                if (froms.isNotEmpty() && froms.all { it != null }) froms.filterNotNull().max() else null
            },
            // Latest of the per-repository covered instants, known only when every repository has one.
            mergesFrom = histories.map { it.resolveFromInstant() }.let { froms ->
                if (froms.isNotEmpty() && froms.all { it != null }) {
                    // This is the latest of the per-repository earliest instants. With one
                    // repository at 2024-ish A and another at B later than A, the result is B.
                    froms.filterNotNull().max()
                } else {
                    null
                }
            },
            loading = histories.any { it.github.loading },
            failed = when {
                failed.isEmpty() -> null
                // With one repository the message is passed through without a repository prefix.
                histories.size == 1 -> failed.single().github.failed
                else -> failed.joinToString("; ") { "${it.repository}: ${it.github.failed}" }
            }
        )
    }

    /**
     * The earliest instant covered by either the local git history or the mirror, for one repository.
     */
    private fun RepositoryHistory.resolveFromInstant(): Instant? {
        // Null only when neither the local history nor the mirror has a start instant.
        return listOfNotNull(localFrom, github.from).minOrNull()
    }

    /**
     * PRs this repository contributes: its mirror rows plus local entries the mirror lacks that
     * were merged before the mirror's window.
     */
    private fun collectPulls(history: RepositoryHistory): List<PullRecord> {
        val fromMirror = history.github.pulls.map { it.copy(repository = history.repository) }
        val window = history.github.from
        // Local entries whose number the mirror already holds are dropped, so the mirror row
        // always wins.
        val have = fromMirror.map { it.number }.toHashSet()
        val authors = mapAuthorsByNumber(history.local, fromMirror)
        // When the mirror has a window, local records must carry `mergedAt`. Only those merged
        // before the window are added. Without a window, every local entry the mirror lacks is
        // kept.
        val fromGit = history.local
            .filter { it.number !in have && (window == null || it.mergedAt!! < window) }
            .map { it.copy(author = it.author?.let { name -> authors[name] ?: name }, repository = history.repository) }
        // Mirror rows come first, then the locally derived ones.
        return fromMirror + fromGit
    }

    /** Maps local author names to mirror author names, learned from PR numbers present in both sources. */
    private fun mapAuthorsByNumber(local: List<PullRecord>, mirror: List<PullRecord>): Map<String, String> {
        val byNumber = mirror.associateBy { it.number }
        return local.mapNotNull { record ->
            val gitHandle = record.author ?: return@mapNotNull null
            val realHandle = byNumber[record.number]?.author ?: return@mapNotNull null
            // If one git handle maps to several mirror handles, the last pair wins in `toMap`.
            gitHandle to realHandle
        }.toMap()
    }
}
