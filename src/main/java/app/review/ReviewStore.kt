package app.review

import com.altatix.codereview.store.Draft
import com.altatix.codereview.store.DraftComment
import com.altatix.codereview.store.HistoryEntry
import com.altatix.codereview.store.ReviewedRange

/**
 * Saved review drafts and their comment threads, keyed by (workspace, range).
 */
interface ReviewStore {
    /** The draft for (workspace, range), or null when none has been saved. */
    fun findDraft(workspace: String, range: String): Draft?

    /** The comment threads on the draft at (workspace, range). */
    fun listDraftComments(workspace: String, range: String): List<DraftComment>

    /** Persist (or overwrite) the draft for (workspace, range) with no [begunOnly] set. */
    fun storeDraft(workspace: String, range: String, draft: Draft, comments: List<DraftComment>) {
        // Passing null for begunOnly makes this overload the same as the five-argument form, so an
        // implementation has to provide only that one.
        storeDraft(workspace, range, null, draft, comments)
    }

    /** Persist (or overwrite) the draft for (workspace, range) together with its [comments]. */
    fun storeDraft(
        workspace: String,
        range: String,
        begunOnly: Set<String>?,
        draft: Draft,
        comments: List<DraftComment>,
    )

    /** Insert [comment] into the draft at (workspace, range). */
    fun addComment(workspace: String, range: String, comment: DraftComment)

    /** Rewrite the body (and, when given, the inline path) of one draft comment; false on no-match. */
    fun updateComment(workspace: String, range: String, uuid: String, body: String, newPath: String?): Boolean

    /** Remove the draft comment [uuid]. */
    fun deleteComment(workspace: String, range: String, uuid: String)

    /** Record the draft at (workspace, range) as posted. */
    fun markPosted(workspace: String, range: String, event: String, postedUrl: String, pullRequest: Int?)

    /** Every posted review for (workspace, branch). */
    fun listHistory(workspace: String, branch: String): List<HistoryEntry>

    /**
     * Takes the same (workspace, range, uuid) key as [unresolveComment], and both report their
     * outcome as a Boolean.
     */
    fun resolveComment(workspace: String, range: String, uuid: String): Boolean

    /**
     * Takes the full reply list for comment [uuid] in one call, not a single reply.
     */
    fun replaceReplies(workspace: String, range: String, uuid: String, replies: List<String>)

    /** Delete the draft at (workspace, range); false when there was none. */
    fun deleteDraft(workspace: String, range: String): Boolean

    /**
     * Counterpart of [resolveComment], with the same key and the same Boolean result.
     */
    fun unresolveComment(workspace: String, range: String, uuid: String): Boolean

    /** The reviewed ranges of [workspace]. */
    fun listReviewedRanges(workspace: String): List<ReviewedRange>
}
