package app.review

import com.altatix.client.response.WalkStepResponse
import com.altatix.codereview.draft.write.DraftedReview

/** One drafted part of a review: its draft, its result, its notes and its walk steps. */
class ReviewPart(
    val review: DraftedReview,
    val outcome: DraftReviewResult,
    val notes: List<String>,
    val walkSteps: List<WalkStepResponse> = emptyList(),
) {
    companion object {
        /** A placeholder for a part that could not be drafted, noting which files went unreviewed. */
        fun partFailed(index: Int, total: Int, fileCount: Int, cause: String) = ReviewPart(
            review = DraftedReview(),
            outcome = DraftReviewResult(
                comments = emptyList(),
                totalCount = 0,
                notes = listOf(
                    "part ${index + 1} of $total failed ($cause); its $fileCount files were not reviewed: review them on their own",
                ),
            ),
            notes = emptyList(),
        )
    }
}
