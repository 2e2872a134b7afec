/*
 * Declares the contract for reading the review engine's quality signals and for creating shares.
 * Per-commit lookups and createShare take a repository and commit pair, while the trend, noise,
 * calibration, streak, goal and leaderboard calls take no arguments or a request. Every call
 * except the three scan-progress getters suspends.
 */
package com.altatix.codereview.health

import com.altatix.client.request.GoalRequest
import com.altatix.client.response.BaselineAfterResponse
import com.altatix.client.response.CalibrationResponse
import com.altatix.client.response.ChangeScoreResponse
import com.altatix.client.response.FileScoreResponse
import com.altatix.client.response.GoalResponse
import com.altatix.client.response.LeaderboardRowResponse
import com.altatix.client.response.NoiseRateResponse
import com.altatix.client.response.RulesVersionResponse
import com.altatix.client.response.ScanProgressResponse
import com.altatix.client.response.ScoreTrendResponse
import com.altatix.client.response.StreakResponse

/**
 * The derived quality signal from the review engine: scored files, the change
 * delta, the active rule set, shares, and the data behind the health panes.
 */
interface ReviewHealth {
    /**
     * All three per-commit lookups are keyed by the same repository and commit strings.
     */
    suspend fun fetchFileScores(repository: String, commit: String): List<FileScoreResponse>
    suspend fun fetchChangeScore(repository: String, commit: String): ChangeScoreResponse
    suspend fun fetchRulesVersion(repository: String, commit: String): RulesVersionResponse

    /**
     * Creates a share for the given commit. [pullRequest] and [verdict] are
     * optional.
     */
    suspend fun createShare(
        repository: String,
        commit: String,
        pullRequest: Int?,
        verdict: String?,
    ): Share

    /**
     * These three getters do not suspend, so callers can use them outside a coroutine, and all
     * return the same response type.
     */
    fun getScanProgress(): ScanProgressResponse
    fun getScanProgressSnapshot(): ScanProgressResponse
    fun getScanProgressSummary(): ScanProgressResponse

    suspend fun fetchScoreTrend(): ScoreTrendResponse
    suspend fun fetchNoiseRates(): List<NoiseRateResponse>
    suspend fun fetchBaselineAfter(repository: String, commit: String): BaselineAfterResponse
    /**
     * Calibration, streak and both goal calls return nullable results, so callers must handle
     * null.
     */
    suspend fun fetchCalibration(): CalibrationResponse?

    suspend fun fetchStreak(): StreakResponse?
    suspend fun fetchGoals(): List<GoalResponse>?
    suspend fun queryGoals(request: GoalRequest): List<GoalResponse>?
    suspend fun fetchLeaderboard(): List<LeaderboardRowResponse>
    /**
     * pullRequest and verdict default to null, matching createShare's optional parameters.
     */
    data class Share(
        val repository: String,
        val commit: String,
        val rules: String,
        val average: Double,
        val hotspots: Double,
        val fixed: Int,
        val introduced: Int,
        val pullRequest: Int? = null,
        val verdict: String? = null,
    )

}
