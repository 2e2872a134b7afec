/*
 * Runs the draft-review operations for one commit range. Each public method first resolves the
 * range's owner and repo through source.loadReview. It then does its store work inside
 * runInterruptibly(drafts) and usually returns a fresh view from responder.respond. Only
 * saveSummary and mergeSummary hold the shared Mutex, so their check for an existing draft and the
 * store or update that follows run as one step against each other. postReview checks the request,
 * collects the approved and unposted comments, builds diffs for their files, and publishes under a
 * tracked work item. Only after publishing succeeds does it write the event, the pull request and
 * the posted marks back to the store.
 */
package app.review

import com.altatix.client.request.DraftCommentAddRequest
import com.altatix.client.request.DraftCommentUpdateRequest
import com.altatix.client.request.DraftSummaryRequest
import com.altatix.client.request.PostReviewRequest
import com.altatix.client.response.PostedReviewResponse
import com.altatix.client.response.ReviewDraftResponse
import com.altatix.client.response.ReviewHistoryEntryResponse
import com.altatix.client.response.ReviewedRangeResponse
import com.altatix.codereview.draft.summary.ReviewSummary
import com.altatix.codereview.reviewer.Strictness
import com.altatix.codereview.store.Draft
import com.altatix.codereview.store.DraftComment
import com.altatix.notification.Link
import com.altatix.notification.Work
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import java.util.UUID
import java.util.concurrent.CancellationException

/**
 * Draft review operations for a range: its comments, its summary, posting it,
 * and its drafting history.
 */
internal class ReviewDraftService(
    private val source: ReviewService,
    private val drafts: ReviewStore,
    private val publisher: ReviewPublisher,
    private val remover: DraftManager,
    private val responder: DraftResponseBuilder,
    private val settings: ReviewSettings,
    private val lock: Mutex,
    private val evidencePoster: EvidencePoster,
) {
    /** Edit, approve or dismiss one of this range's draft comments. */
    suspend fun updateComment(request: DraftCommentUpdateRequest): ReviewDraftResponse {
        val target = source.loadReview(request.base, request.head)
        // The status is lowercased before the check, so "Approved" is accepted. When it is absent,
        // the null is passed on to the store unchanged.
        val status = request.status?.lowercase()?.also {
            if (it !in DraftComment.STATUSES) {
                throw ApiException("DRAFT_STATUS", "A comment is draft, approved or dismissed.")
            }
        }
        // A blank body is refused; removing a comment goes through dismissing it.
        val body = request.body?.trim()?.also {
            // The trim runs first, so a body of only spaces becomes empty and is refused. A body
            // that is kept is stored in its trimmed form.
            if (it.isEmpty()) throw ApiException("DRAFT_EMPTY", "A comment needs text. Dismiss it instead.")
        }
        val updated = runInterruptibly(drafts) { store ->
            store.updateComment(target.owner, target.repo, request.id, body, status)
        }
        // The store reports false when no comment has this id, and that turns into a 404.
        if (!updated) {
            throw ApiException("DRAFT_NOT_FOUND", "That comment is no longer in the draft.", 404)
        }
        return responder.respond(target, request.base, request.head)
    }

    /** Add a comment to the draft, on a line of a file that changed in this range. */
    suspend fun addComment(request: DraftCommentAddRequest): ReviewDraftResponse {
        val target = source.loadReview(request.base, request.head)
        // Diffs are built only for the one requested file. If the returned map has no entry for
        // it, the request is refused.
        val diffs = source.buildFileDiffs(request.base, request.head, target.review, setOf(request.file))
        val file = diffs[request.file]
            ?: throw ApiException("DRAFT_FILE", "That file did not change in this range.")
        // Any side value other than exactly "base" is treated as head.
        val side = if (request.side == "base") "base" else "head"
        val limit = if (side == "base") file.baseLines.size else file.headLines.size
        // Lines are 1-based and checked against the chosen side. With a 10-line head file, 10
        // passes and 0 or 11 fail. With an empty side the range is 1..0, so every line fails.
        if (request.line !in 1..limit) {
            throw ApiException("DRAFT_LINE", "That line is not in the file.")
        }
        // The blank-body check runs after the file and line checks, so a bad line is reported
        // before an empty body.
        if (request.body.isBlank()) throw ApiException("DRAFT_EMPTY", "Write the comment first.")
        runInterruptibly(drafts) { store ->
            // A start line is kept only when it opens a range that ends on the comment's line.
            val startLine = request.startLine?.takeIf { it >= 1 && it < request.line }
            store.addComment(
                target.owner,
                target.repo,
                DraftComment(
                    UUID.randomUUID().toString(),
                    file.path,
                    side,
                    request.line,
                    startLine,
                    request.body.trim(),
                    "concern",
                    "reviewer",
                    null,
                    "approved",
                ),
            )
        }
        return responder.respond(target, request.base, request.head)
    }

    /** Dismiss one draft comment. */
    suspend fun dismissComment(base: String, head: String, commentId: String): ReviewDraftResponse {
        val target = source.loadReview(base, head)
        // The result of deleteComment is not checked, so an unknown id still returns the current
        // draft without an error.
        runInterruptibly(drafts) { store ->
            store.deleteComment(target.owner, target.repo, commentId)
        }
        return responder.respond(target, base, head)
    }

    /** Save the review summary and, optionally, the event to post with it. */
    suspend fun saveSummary(request: DraftSummaryRequest): ReviewDraftResponse {
        val target = source.loadReview(request.base, request.head)
        // The lowercased event must be a key of ReviewDraftMapper.eventNames. A null event skips
        // the check.
        val event = request.event?.lowercase()?.also {
            if (it !in ReviewDraftMapper.eventNames) {
                throw ApiException("DRAFT_EVENT", "Posting comments, approves or requests changes.")
            }
        }
        // Draft writes happen under the shared drafting lock.
        lock.withLock {
            runInterruptibly(drafts) { store ->
                if (store.findDraft(target.owner, target.repo) == null) {
                    // A new draft takes an empty summary and the "comment" event when the request
                    // leaves them out.
                    store.storeDraft(
                        target.owner,
                        target.repo,
                        newDraft(request.summary.orEmpty(), event ?: "comment", request.pullRequest),
                        emptyList(),
                    )
                } else {
                    // Summary, event and pull request are passed on as given, nulls included.
                    store.updateDraft(target.owner, target.repo, request.summary, event, request.pullRequest)
                }
            }
        }
        return responder.respond(target, request.base, request.head)
    }

    /**
     * Merge tested notes and please-verify items into this range's draft summary, creating the
     * draft when there is none. Nothing happens when there is nothing to merge.
     */
    suspend fun mergeSummary(base: String, head: String, testedNotes: String?, pleaseVerify: List<String>) {
        // This returns before loading the review, so an empty merge does no store work at all.
        if (testedNotes.isNullOrBlank() && pleaseVerify.isEmpty()) return
        val target = source.loadReview(base, head)
        lock.withLock {
            runInterruptibly(drafts) { store ->
                val draft = store.findDraft(target.owner, target.repo)
                // The merge starts from the existing summary, or from an empty one when there is
                // no draft yet.
                val merged = ReviewSummary.mergeReviewSections(draft?.summary.orEmpty(), testedNotes, pleaseVerify)
                if (draft == null) {
                    store.storeDraft(target.owner, target.repo, newDraft(merged, "comment", null), emptyList())
                } else if (merged != draft.summary) {
                    // The store is written only when the merged text differs. Null event and pull
                    // request are passed with it.
                    store.updateDraft(target.owner, target.repo, merged, null, null)
                }
            }
        }
    }

    private fun newDraft(summary: String, event: String, pullRequest: Int?): Draft {
        // Apart from the given summary, event and pull request, the fields start as null and zero,
        // with the current time last.
        return Draft(
            summary,
            event,
            pullRequest,
            null,
            null,
            null,
            0,
            0,
            System.currentTimeMillis(),
        )
    }

    /** Post the approved draft comments as a pull request review; needs `confirm`. */
    suspend fun postReview(request: PostReviewRequest): PostedReviewResponse {
        // Confirmation is checked before the review is loaded or the store is read.
        if (!request.confirm) throw ApiException("POST_UNCONFIRMED", "Posting needs your confirmation.")
        // The posted event is the value mapped from the lowercased request text. An unknown key is
        // refused.
        val event = ReviewDraftMapper.eventNames[request.event.lowercase()]
            ?: throw ApiException("DRAFT_EVENT", "Posting comments, approves or requests changes.")
        val target = source.loadReview(request.base, request.head)
        val draft = runInterruptibly(drafts) { store -> store.findDraft(target.owner, target.repo) }
        // Only comments that are approved and not yet posted are sent, so posting again skips
        // comments already marked.
        val approved = runInterruptibly(drafts) { store -> store.listDraftComments(target.owner, target.repo) }
            .filter { it.status == "approved" && !it.posted }
        // Diffs cover only the files of the approved comments. The set is empty when nothing is
        // approved.
        val diffs = source.buildFileDiffs(
            request.base,
            request.head,
            target.review,
            approved.map { it.file }.toSet(),
        )
        val tracker = settings.tracker
        val key = "review-post"
        val remote = Link.of(request.base, request.head)
        val work = Work(key, "Review of #${request.pullRequest}", target.owner, remote)
        // The work item is begun before publishing. Every path below ends it with complete, cancel
        // or fail.
        val handle = tracker.begin(work)
        @Suppress("TooGenericExceptionCaught")
        val published = try {
            // The summary is sent only when includeSummary is set. It is empty when there is no
            // draft.
            val summary = if (request.includeSummary) draft?.summary.orEmpty() else ""
            val body = evidencePoster.buildComment(request, summary)
            val result = publisher.publishReview(target, request.pullRequest, event, body, approved, diffs)
            handle.complete("Posted to pull request #${result.pullRequest}.")
            result
        } catch (cancelled: CancellationException) {
            // Cancellation ends the work item as cancelled rather than failed, then propagates.
            handle.cancel()
            throw cancelled
        } catch (cancelled: InterruptedException) {
            handle.cancel()
            throw cancelled
        } catch (failure: Throwable) {
            // Report the failure on the work item, then rethrow it.
            handle.fail(ErrorMessages.messageOf(failure, "Posting the review failed."))
            throw failure
        }
        // The draft is touched only after publishing succeeded. The event stored is the lowercased
        // request text, not the value mapped from ReviewDraftMapper.eventNames.
        runInterruptibly(drafts) { store ->
            store.updateDraft(target.owner, target.repo, null, request.event.lowercase(), published.pullRequest)
        }
        // The ids come from the same list that was published, so comments added during publishing
        // are not marked.
        runInterruptibly(drafts) { store ->
            store.markPosted(target.owner, target.repo, published.url, approved.map { it.id })
        }
        // The response is built after both store writes, so it shows the posted state.
        val refreshed = responder.respond(target, request.base, request.head)
        return PostedReviewResponse(published.url, published.inline, published.outside, refreshed)
    }

    /** Ranges of this workspace with a summary or comments, leaving out ranges against the worktree. */
    suspend fun listReviewedRanges(): List<ReviewedRangeResponse> {
        // Without a workspace path there is nothing to list.
        val workspace = source.getWorkspacePath() ?: return emptyList()
        // For example, "abc..WORKTREE" is dropped, and so is "abc..def" when it has no summary and
        // zero comments.
        return runInterruptibly(drafts) { store -> store.listReviewedRanges(workspace) }
            .filterNot { it.range.endsWith("..$WORKSPACE_HEAD") }
            .filter { it.summary || it.comments > 0 }
            .map {
                // "main..feature" yields "feature". A range without ".." is returned whole by
                // substringAfter.
                ReviewedRangeResponse(
                    it.range.substringAfter(".."),
                    it.pullRequest,
                    it.comments,
                    it.posted,
                    it.summary,
                    it.model,
                    it.postedUrl,
                    it.postedAt,
                    it.updatedAt,
                )
            }
    }

    /** Discard this range's draft. */
    suspend fun clearDraft(base: String, head: String): ReviewDraftResponse {
        val target = source.loadReview(base, head)
        // Drafting is stopped before the store is cleared, even when no draft exists and the call
        // then ends in a 404.
        remover.stopDraft(target)
        val removed = runInterruptibly(drafts) { store -> store.clearDraft(target.owner, target.repo) }
        if (!removed) throw ApiException("DRAFT_NONE", "There is no draft of this range to clear.", 404)
        return responder.respond(target, base, head)
    }

    /** This range's drafting history. */
    suspend fun listHistory(base: String, head: String): List<ReviewHistoryEntryResponse> {
        val target = source.loadReview(base, head)
        // Each history entry is shaped from its snapshot. The snapshot's draft may be null, which
        // leaves those fields null or empty.
        return runInterruptibly(drafts) { store -> store.listHistory(target.owner, target.repo) }.map {
            val itemDraft = it.snapshot.draft
            // The strictness is parsed back to its id and personas are resolved to names. Comments
            // are counted in total and approved. The summary is cut to 400 characters.
            ReviewHistoryEntryResponse(
                it.id,
                it.createdAt,
                itemDraft?.updatedAt,
                it.reason,
                itemDraft?.model,
                itemDraft?.strictness?.let { stored -> Strictness.parse(stored).id },
                settings.personaProvider.findPersonas(itemDraft?.personas.orEmpty()).map { p -> p.name },
                it.snapshot.comments.size,
                it.snapshot.comments.count { c -> c.status == "approved" },
                itemDraft?.postedUrl,
                itemDraft?.summary.orEmpty().take(400),
            )
        }
    }

    /** Show an earlier draft from this range's history. */
    suspend fun showHistoryEntry(base: String, head: String, entryId: String): ReviewDraftResponse {
        val target = source.loadReview(base, head)
        val entry = runInterruptibly(drafts) { store -> store.listHistory(target.owner, target.repo) }
            .firstOrNull { it.id == entryId } ?: throw ApiException(
            "HISTORY_NOT_FOUND",
            "That earlier draft is not in this range's history.",
            404,
        )
        // Passing the snapshot makes the response show this entry instead of the current draft.
        return responder.respond(target, base, head, entry.snapshot)
    }

    /** Put an entry of this range's history back as the draft, then return the draft. */
    suspend fun restoreHistoryEntry(base: String, head: String, entryId: String): ReviewDraftResponse {
        val target = source.loadReview(base, head)
        // restoreSnapshot returns false when no entry has this id.
        val found = runInterruptibly(drafts) { store ->
            store.restoreSnapshot(target.owner, target.repo, entryId)
        }
        if (!found) {
            throw ApiException("HISTORY_NOT_FOUND", "That earlier draft is not in this range's history.", 404)
        }
        return responder.respond(target, base, head)
    }

    /** Delete an entry of this range's history, then list the whole history. */
    suspend fun deleteHistoryEntry(base: String, head: String, entryId: String): List<ReviewHistoryEntryResponse> {
        val target = source.loadReview(base, head)
        val found = runInterruptibly(drafts) { store ->
            store.deleteHistoryEntry(target.owner, target.repo, entryId)
        }
        if (!found) {
            throw ApiException("HISTORY_NOT_FOUND", "That earlier draft is not in this range's history.", 404)
        }
        // The full history is loaded again after the deletion and returned.
        return listHistory(base, head)
    }

    private companion object {
        /**
         * Ranges ending in ".." followed by this value are left out by listReviewedRanges.
         */
        private const val WORKSPACE_HEAD = "WORKTREE"
    }
}
