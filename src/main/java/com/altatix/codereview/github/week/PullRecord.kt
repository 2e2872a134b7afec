package com.altatix.codereview.github.week

import java.time.Instant

/**
 * A pull request with its reviews, closed issues and repository.
 *
 * A [local] pull has no [openedAt].
 */
data class PullRecord(
    val number: Int,
    val title: String,
    val url: String,
    val author: String?,
    val bot: Boolean = false,
    val state: String,
    val draft: Boolean = false,
    val createdAt: Instant,
    val mergedAt: Instant? = null,
    val closedAt: Instant? = null,
    val additions: Int = 0,
    val deletions: Int = 0,
    val headRef: String = "",
    val labels: List<String> = emptyList(),
    val milestone: String? = null,
    val closes: List<ClosedIssue> = emptyList(),
    val requested: List<String> = emptyList(),
    val reviews: List<PullReview> = emptyList(),
    val lastCommitAt: Instant? = null,
    val mergeCommit: String? = null,
    val repository: String = "",
    val local: Boolean = false,
) {
    /**
     * Counts both sides of the change: 30 additions and 12 deletions give 42.
     */
    val lines: Int get() = additions + deletions
    /**
     * Identifies a pull across repositories, since numbers alone can repeat between them:
     * repository "web" and number 17 give "web#17". With the default empty repository the key is
     * just "#17".
     */
    val key: String get() = "$repository#$number"

    /** When the pull was opened; null for a local pull. */
    val openedAt: Instant? get() = if (local) null else createdAt

    /** Earliest review by someone other than the pull's author. */
    val firstReview: PullReview?
        get() = reviews.filter { it.author != null && it.author != author }
            .minByOrNull { it.at }

    /** Whether this pull was open at [at]: created, not yet merged or closed. */
    fun openAt(at: Instant): Boolean =
        createdAt < at &&
                (mergedAt == null || mergedAt >= at) &&
                (closedAt == null || closedAt >= at)
}
