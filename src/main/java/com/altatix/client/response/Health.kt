/*
 * Models folder health: scan progress, the score trend and baseline standing, noise rates, goals,
 * a leaderboard, calibration, and the scores of files and changes with their charges. Times are
 * Long values and scores are Double values; the before and after scores are nullable.
 */
package com.altatix.client.response

/** The state of a whole-folder scan: running, done, cancelled, failed or none. */
data class ScanProgressResponse(
    val state: String,
    val done: Int,
    val total: Int,
    val error: String? = null,
)

/**
 * Holds the trend's scan points, an optional anchor point of the same shape, and the baseline
 * standing when it is present.
 */
data class ScoreTrendResponse(
    val points: List<ScanPointResponse>,
    val anchor: ScanPointResponse?,
    val standing: BaselineStandingResponse? = null,
)

/**
 * One scan: when it ran, at which commit and under which rulesStamp, with two weighted averages.
 */
data class ScanPointResponse(
    val at: Long,
    val commit: String,
    val rulesStamp: String,
    val weightedAverage: Double,
    val weightedAverageByCn: Double,
    val id: String,
)

/** How the folder stands against its baseline: the measures now over it and how many were cleared. */
data class BaselineStandingResponse(
    val overCount: Int,
    val clearedSinceBaseline: Int,
    val over: List<AboveBaselineResponse>,
)

/**
 * One measure over its baseline: a rule in a file, with the baseline and now values as whole
 * counts.
 */
data class AboveBaselineResponse(
    val file: String,
    val rule: String,
    val baseline: Int,
    val now: Int,
)

/** The baseline after a change was merged into it: how many measures it lowered and which are now over it. */
data class BaselineAfterResponse(
    val rulesStamp: String,
    val scanned: Boolean,
    val newSegment: Boolean,
    val lowered: Int,
    val overCount: Int,
    val over: List<AboveBaselineResponse>,
)

/**
 * Counts the judged and notReal findings for key, with a nullable rate and a state.
 */
data class NoiseRateResponse(
    val key: String,
    val judged: Int,
    val notReal: Int,
    val rate: Double?,
    val state: String,
)

/**
 * A stored goal; file is null for the whole folder, as in GoalRequest.
 */
data class GoalResponse(
    val id: String,
    val file: String?,
    val target: Double,
    val dueAt: Long?,
    val status: String,
)

/**
 * One author's row, with net fixed as a Double and a count of commits.
 */
data class LeaderboardRowResponse(
    val author: String,
    val netFixed: Double,
    val commits: Int,
)

/** Whether the score was checked against expert labels, with the note that says so. */
data class CalibrationResponse(
    val checked: Boolean,
    val rho: Double?,
    val text: String,
    val source: String?,
)

/** A file's review score before and after the change, with what it was charged for. */
data class FileScoreResponse(
    val file: String,
    val before: Double?,
    val after: Double?,
    val charges: List<ChargeResponse>,
    val lines: Int,
    val changes90: Int,
    val authors: Int,
    val version: String,
)

/** One charge against a file's score; `definedIn` is where the threshold is set (a String, or a [DefinedInResponse]). */
data class ChargeResponse(
    val family: String,
    val rule: String,
    val title: String,
    val line: Int,
    val points: Double,
    val definedIn: Any?,
    val state: String,
    val charged: Boolean,
    val whyNot: String?,
    val explanation: String,
    val fix: String?,
    val groups: List<List<String>>?,
    val file: String,
)

data class DefinedInResponse(val path: String, val line: Int)

/**
 * The current rules stamp, alone.
 */
data class RulesVersionResponse(val rulesStamp: String)

/** The review score of a change as a whole, before and after, with what it fixed and introduced. */
data class ChangeScoreResponse(
    val before: Double?,
    val after: Double?,
    val fixed: Int,
    val introduced: Int,
    val files: Int,
    val rules: String,
)

/** How many scans in a row the score has not fallen, out of how many, and since when. */
data class StreakResponse(
    val length: Int,
    val scans: Int,
    val since: Long?,
)
