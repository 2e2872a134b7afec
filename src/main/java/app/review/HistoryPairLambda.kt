package app.review

import com.altatix.codereview.github.week.RepositoryHistory
import java.time.Instant
import kotlinx.coroutines.CoroutineScope

internal class HistoryPairLambda(
    val service: GitHubService,
    val parent: GitHubService.FolderBinding,
    val start: Instant?,
    val end: Instant,
    val refresh: Boolean,
) {
    /**
     * A null start throws NullPointerException before historyOf is called; refresh is forwarded as
     * localOnly.
     */
    suspend fun loadHistory(scope: CoroutineScope): Pair<RepositoryHistory, Set<String>> =
        service.historyOf(
            parent = parent,
            startDate = start!!,
            endDate = end,
            localOnly = refresh,
        )
}
