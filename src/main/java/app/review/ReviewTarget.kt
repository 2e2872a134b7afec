package app.review

import com.altatix.client.response.ReviewResponse

class ReviewTarget(
    val owner: String,
    val repo: String,
    val review: ReviewResponse,
) {
    /**
     * True when the review carries no head commit sha.
     */
    val hasNoHeadSha get() = review.head.sha == null
}
