/*
 * Declares suspend operations for a GitHub-backed review service: token and device sign-in, pull
 * request listing, lookup and creation, weekly summaries and commit status queries. Flows carry
 * sign-in results, ticks and head-moved events. Only resolveAlias and headMovedEvents have default
 * bodies, so an implementation may leave them out.
 */
package app.review

import com.altatix.client.request.CreatePullRequestRequest
import com.altatix.client.response.GitHubLoginResponse
import com.altatix.client.response.GitHubStatusResponse
import com.altatix.client.response.PullRequestResponse
import com.altatix.client.response.github.GitHubWeekResponse
import com.altatix.codereview.github.GitHubClient
import com.altatix.codereview.github.PullDescription
import com.altatix.codereview.github.PullHeadMoved
import com.altatix.codereview.github.PullRequestQuery
import com.altatix.codereview.github.StatusSet
import java.time.LocalDate
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emptyFlow

interface ReviewClient2 {
    suspend fun fetchStatus(): GitHubStatusResponse
    suspend fun loginWithToken(token: String): GitHubLoginResponse
    suspend fun refreshLogin(): GitHubLoginResponse
    /** Starts a device sign-in on [host] (null: the bound repository's host, else github.com). */
    suspend fun login(host: String? = null): GitHubLoginResponse
    fun loginEvents(): Flow<GitHubLoginResponse>
    suspend fun listPullRequests(query: PullRequestQuery, all: Boolean): List<PullRequestResponse>
    suspend fun getPullRequest(id: Int, owner: String): PullRequestResponse
    suspend fun createPullRequest(req: CreatePullRequestRequest): PullRequestResponse
    /**
     * force defaults to null, so callers may leave it out.
     */
    suspend fun pullDescription(number: Int, force: String? = null): PullDescription
    /**
     * Every parameter has a default, so a bare week() call is valid; in that case monday stays
     * null and days is seven.
     */
    suspend fun week(monday: LocalDate? = null, days: Int = 7, quiet: Boolean = false, filter: String? = null): GitHubWeekResponse
    suspend fun getStatusAbility(id: Int, scope: String): GitHubClient.StatusAbility
    suspend fun fetchStatusSet(
        pr: Int,
        ownerToken: String,
        repoName: String,
        head: String,
        description: String,
    ): StatusSet
    /**
     * Returns null unless overridden, so callers must handle an absent result.
     */
    fun resolveAlias(first: String, second: String): String? = null
    suspend fun currentLogin(): GitHubLoginResponse
    suspend fun currentStatus(): GitHubStatusResponse
    fun tickStream(): Flow<Long>
    fun invalidate()
    /**
     * Emits nothing and completes at once unless an implementation overrides it.
     */
    fun headMovedEvents(): Flow<PullHeadMoved> = emptyFlow()
}
