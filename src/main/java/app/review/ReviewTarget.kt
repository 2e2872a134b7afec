package app.review

import com.altatix.client.response.ReviewResponse

/**
 * A loaded review: [owner] is the workspace folder, [repo] the range `base..head`.
 */
class ReviewTarget(
    val owner: String,
    val repo: String,
    val review: ReviewResponse,
) {
    /** The workspace folder, as [owner]. */
    val root: String get() = owner

    /** The range, as [repo]. */
    val range: String get() = repo

    /** The range, as [repo]. */
    fun repo(): String = repo

    /**
     * True when the review carries no head commit sha.
     */
    val hasNoHeadSha get() = review.head.sha == null

    /** The same as [hasNoHeadSha]. */
    fun hasNoHeadSha(): Boolean = hasNoHeadSha
}
