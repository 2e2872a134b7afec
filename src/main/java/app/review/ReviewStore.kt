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

    /** Persist (or overwrite) the draft for (workspace, range) with no [files] set. */
    fun storeDraft(workspace: String, range: String, draft: Draft, comments: List<DraftComment>) {
        // Passing null for files makes this overload the same as the five-argument form, so an
        // implementation has to provide only that one.
        storeDraft(workspace, range, null, draft, comments)
    }

    /** Persist (or overwrite) the draft for (workspace, range) together with its [comments]. */
    fun storeDraft(
        workspace: String,
        range: String,
        files: Set<String>?,
        draft: Draft,
        comments: List<DraftComment>,
    )

    /** Insert [comment] into the draft at (workspace, range). */
    fun addComment(workspace: String, range: String, comment: DraftComment)

    /**
     * Change the body and/or status of one draft comment; a null leaves that field unchanged. False
     * when no comment matched.
     */
    fun updateComment(workspace: String, range: String, id: String, body: String?, status: String?): Boolean

    /** Remove the draft comment [id]. */
    fun deleteComment(workspace: String, range: String, id: String)

    /** Update the draft's summary, event and pull request; a null leaves that field unchanged. */
    fun updateDraft(workspace: String, range: String, summary: String?, event: String?, pullRequest: Int?)

    /** Record the draft at (workspace, range) as posted at [url], and mark the comments [ids] posted. */
    fun markPosted(workspace: String, range: String, url: String, ids: List<String>)

    /** The saved snapshots of the draft at (workspace, range), newest first. */
    fun listHistory(workspace: String, range: String): List<HistoryEntry>

    /** Put history entry [id] back as the live draft; false when there is no such entry. */
    fun restoreSnapshot(workspace: String, range: String, id: String): Boolean

    /** Delete history entry [id]; false when there was none. */
    fun deleteHistoryEntry(workspace: String, range: String, id: String): Boolean

    /** Delete the draft at (workspace, range); false when there was none. */
    fun clearDraft(workspace: String, range: String): Boolean

    /** The reviewed ranges of [workspace]. */
    fun listReviewedRanges(workspace: String): List<ReviewedRange>
}
