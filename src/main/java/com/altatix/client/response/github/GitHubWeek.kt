/*
 * Plain data classes make up one repository's week response. GitHubWeekResponse is the root: it
 * holds the pulls, flow tiles, people, attention items and features as lists, plus one
 * GitHubWeekTrends that pairs day entries with window entries. None of the classes hold any logic.
 */
package com.altatix.client.response.github

/** The week view of one repository's pull requests: the range, its pulls, flow tiles, trends, people and features. */
data class GitHubWeekResponse(
    val repository: String,
    val days: Int,
    val weeks: Int,
    val start: String,
    val end: String,
    val startAt: Long,
    val endAt: Long,
    val current: Boolean,
    val fetchedAt: Long,
    val known: Boolean,
    val searched: Boolean,
    val mergeWindows: Int,
    val loading: Boolean,
    val failed: String?,
    val pulls: List<GitHubWeekPull>,
    val flow: List<GitHubWeekTile>,
    val trends: GitHubWeekTrends,
    val people: List<GitHubWeekPerson>,
    val attention: List<GitHubWeekAttention>,
    val features: List<GitHubWeekFeature>,
    val notes: List<String>,
)

/**
 * One pull request in the response's pulls list; author, createdAt, mergedAt, mergeSha and
 * firstReviewHours are nullable, so each can be left empty.
 */
data class GitHubWeekPull(
    val reference: String,
    val number: Int,
    val title: String,
    val url: String,
    val author: String?,
    val stage: String,
    val stageSince: String,
    val createdAt: String?,
    val mergedAt: String?,
    val additions: Int,
    val deletions: Int,
    val feature: String,
    val mergeSha: String?,
    val requested: List<String>,
    val firstReviewHours: Double?,
    val local: Boolean,
)

/** One flow series: a value per window, oldest first; `better` tells which way is good. */
data class GitHubWeekTile(
    val id: String,
    val unit: String,
    val weeks: List<Double?>,
    val better: String? = null,
)

/**
 * Days and windows are two separate lists, and nothing here ties their lengths together.
 */
data class GitHubWeekTrends(
    val days: List<GitHubWeekDay>,
    val windows: List<GitHubWeekWindow>,
)

/**
 * Only date and known must be passed; merged, opened and open default to null, so
 * GitHubWeekDay(date, false) carries no counts.
 */
data class GitHubWeekDay(
    val date: String,
    val known: Boolean,
    val merged: Int? = null,
    val opened: Int? = null,
    val open: Int? = null,
)

/**
 * Every metric after known defaults to null, so a window may give only its start, end and known
 * flag.
 */
data class GitHubWeekWindow(
    val start: String,
    val end: String,
    val known: Boolean,
    val merged: Int? = null,
    val reviewed: Int? = null,
    val medianTimeToMergeHours: Double? = null,
    val p90TimeToMergeHours: Double? = null,
    val sizeMedian: Int? = null,
    val large: Int? = null,
)

/**
 * reviews is nullable but has no default, so each caller must pass it, even as null.
 */
data class GitHubWeekPerson(
    val login: String,
    val merged: Int,
    val pulls: Int,
    val reviews: Int?,
    val timeToMergeHours: Double? = null,
    val firstReviewHours: Double? = null,
    val medianLines: Int? = null,
    val queued: Int? = null,
)

/** Something that needs attention: a waiting, stalled or large pull request, or a reviewer's queue. */
data class GitHubWeekAttention(
    val kind: String,
    val repository: String? = null,
    val number: Int? = null,
    val hours: Double? = null,
    val count: Int? = null,
    val login: String? = null,
)

/**
 * merged and open are required counts, while numbers and authors are plain lists that can be
 * empty.
 */
data class GitHubWeekFeature(
    val feature: String,
    val name: String,
    val source: String,
    val status: String,
    val merged: Int,
    val open: Int,
    val numbers: List<Int>,
    val authors: List<String>,
)
