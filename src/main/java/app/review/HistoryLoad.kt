/*
 * Holds one history request for a bound folder and hands it to GitHubService.loadHistory, which
 * returns the repository history with a set of strings.
 */
package app.review

import com.altatix.codereview.github.week.RepositoryHistory
import java.time.Instant
import kotlinx.coroutines.CoroutineScope

/**
 * start, end and refresh are kept as given; the range is not checked here.
 */
internal class HistoryLoad(
    val service: GitHubService,
    val folder: GitHubService.FolderBinding,
    val start: Instant?,
    val end: Instant,
    val refresh: Boolean,
) {
    /**
     * A null start throws NullPointerException before loadHistory is called; refresh is forwarded
     * as forceFresh.
     */
    suspend fun loadHistory(scope: CoroutineScope): Pair<RepositoryHistory, Set<String>> =
        service.loadHistory(
            folder = folder,
            start = start!!,
            historyEnd = end,
            forceFresh = refresh,
        )
}
