/*
 * Collects the concerns still open on a commit range into one list for a caller. It fetches the
 * review from ReviewClient, reports each behavior case as a "case" concern, and adds an "analysis"
 * warning while the cases are not ready. It then adds drafted comments from ReviewStore for the
 * same range.
 */
package app.review

import com.altatix.client.response.OpenConcernResponse
import kotlin.coroutines.cancellation.CancellationException

class OpenConcernFinder(
    private val client: ReviewClient,
    private val store: ReviewStore,
) {
    suspend fun findOpenConcerns(
        workspace: String,
        base: String,
        head: String,
    ): List<OpenConcernResponse> {
        // Any failure or null result from the fetch yields no concerns rather than an error; a
        // cancelled fetch still cancels.
        val review = runCatching { client.fetchReview(base, head) }
            .onFailure { if (it is CancellationException) throw it }.getOrNull() ?: return emptyList()
        // The list keeps a fixed order: behavior cases first, then the analysis warning, then
        // drafted comments.
        return buildList {
            review.cases
                .filter { "behavior" == it.kind }
                .forEach { case ->
                    add(
                        OpenConcernResponse(
                            kind = "case",
                            title = case.title,
                            detail = "Behavior change not reviewed yet",
                            ref = case.id,
                        ),
                    )
                }
            if (!review.casesReady) {
                add(
                    OpenConcernResponse(
                        kind = "analysis",
                        title = "The cases are still being analysed",
                        detail = "Open concerns may be missing from this list.",
                    ),
                )
            }
            val baseSha = review.base.sha
            val headSha = (review.head.sha ?: "WORKTREE")
            // A null head sha counts as the worktree, so base "abc" with no head gives
            // "abc..WORKTREE". A null base sha gives no range id, and drafted comments are
            // skipped.
            val rangeId = baseSha?.let { "$it..$headSha" }
            if (rangeId != null) {
                // Only drafts that are not dismissed, not yet posted, and marked blocker or
                // concern are kept. Each title is the first line of the body, cut to 140
                // characters.
                store.listDraftComments(workspace, rangeId)
                    .filter {
                        "dismissed" != it.status &&
                            !it.posted &&
                            it.severity in setOf("blocker", "concern")
                    }
                    .forEach { draft ->
                        add(
                            OpenConcernResponse(
                                kind = "comment",
                                title = draft.body.lineSequence().first().take(140),
                                detail = "Drafted ${draft.severity} on ${draft.file}:${draft.line}",
                                file = draft.file,
                                line = draft.line,
                            ),
                        )
                    }
            }
        }
    }
}
