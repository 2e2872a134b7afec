/*
 * Fetches a repository's pull request list through the GitHub client for one bound repository and
 * query, passing an optional etag and returning the cache's answer type.
 */
package app.review

import com.altatix.cache.RevalidatingCache
import com.altatix.codereview.github.GitHubClient
import com.altatix.codereview.github.PullRequestQuery
import kotlinx.coroutines.runInterruptible

internal class PullListFetch(
    private val client: GitHubClient,
    private val binding: GitHubService.RepoBinding,
    private val query: PullRequestQuery,
) {
    /**
     * runInterruptible lets cancellation interrupt the blocking listPulls call rather than waiting
     * for it to finish.
     */
    suspend fun fetchPulls(etag: String?): RevalidatingCache.Answer<List<GitHubClient.Pull>> =
        runInterruptible { client.listPulls(binding.repo, query, etag) }
}
