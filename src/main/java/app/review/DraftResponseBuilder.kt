/*
 * Builds the ReviewDraftResponse the client sees for one review target. It works in two modes.
 * Given a snapshot, it takes the draft and comments from that snapshot and skips the job. Without
 * one, it reads both from the store through InterruptibleIo and asks the DraftManager for the
 * running job. It then fetches diffs for the commented files, checks whether each comment still
 * falls inside a hunk, and picks a status. Job-only fields are filled only while the job is active
 * and fall back to fixed defaults otherwise.
 */
package app.review

import com.altatix.client.response.DraftCommentResponse
import com.altatix.client.response.DraftUsageResponse
import com.altatix.client.response.ReviewDraftResponse
import com.altatix.codereview.reviewer.Strictness
import com.altatix.codereview.store.Draft
import com.altatix.codereview.store.DraftComment
import com.altatix.codereview.store.DraftSnapshot

/**
 * Builds the response for a review draft, either from a stored snapshot or
 * from the stored draft and its running job.
 */
class DraftResponseBuilder(
    private val source: ReviewService,
    private val drafts: ReviewStore,
    private val manager: DraftManager,
    private val settings: ReviewSettings
) {
    /**
     * Nothing here writes to the store; the only side effects are reads from the store, the
     * manager and source.buildFileDiffs.
     */
    suspend fun respond(
        target: ReviewTarget,
        base: String,
        head: String,
        snapshot: DraftSnapshot? = null
    ): ReviewDraftResponse {
        // A running job is only looked up when no snapshot is given.
        val progress = if (snapshot == null) manager.findDraft(target) else null
        // Active is false when there is no job or it is done.
        val active = progress != null && !progress.isDone
        // Null when there is no job, so a snapshot response never reports a failure message.
        val lastMessage = progress?.lastMessage
        val draft: Draft? = if (snapshot == null) {
            // runInterruptibly hands the store to the lambda as it, and draftFor reads from that
            // store.
            InterruptibleIo.runInterruptibly(drafts) { draftFor(target, it) }
        } else {
            snapshot.draft
        }
        // A snapshot's comment list is used even when empty; the store is read only without a
        // snapshot.
        val comments: List<DraftComment> = snapshot?.comments ?: InterruptibleIo.runInterruptibly(drafts) { commentsFor(target, it) }

        // Diffs of the files the comments touch, each file asked for once.
        val diffs: Map<String, ChangedFile> = if (comments.isEmpty()) {
            // With no comments, no diff is requested.
            emptyMap<String, ChangedFile>()
        } else {
            // The set removes repeats, so three comments on two files request two diffs.
            val files = comments.map { comment -> comment.file }.toSet()
            source.buildFileDiffs(base, head, target.review, files)
        }

        // Order matters: a snapshot always reads as history, and a running job wins over a failure
        // message. A finished job with a last message reads as failed even when a draft exists.
        val status = when {
            snapshot != null -> "history"
            active -> "drafting"
            // For example, a finished job whose last message is a timeout text gives "failed",
            // even though a draft was saved.
            lastMessage != null -> "failed"
            draft != null -> "ready"
            else -> "none"
        }

        // Each comment is checked against the current diff; the note says why
        // it falls outside when it does.
        val responses = comments.map { comment ->
            val change = diffs[comment.file]
            // A file with no diff entry is never covered.
            val covered = change != null && DiffHunks.covers(change.hunks, comment.side, comment.line, comment.startLine)
            // The name is null when the slug matches no persona.
            val personaName = comment.persona?.let { personaSlug ->
                settings.personaProvider.findPersonas(listOf(personaSlug))
                    .firstOrNull()?.name
            }
            // The note is null only for covered comments.
            val note = when {
                // A missing diff entry also means covered is false, so this note takes precedence
                // over the hunk note.
                change == null -> "The file no longer differs in this range."
                !covered -> "Outside the diff's hunks: GitHub takes it only in the review's body, where it will go."
                else -> null
            }

            // The draft's provider is attached only to comments whose origin is neither "reviewer"
            // nor starts with "analysis:". All other comments get null.
            DraftCommentResponse(comment.id, comment.file, comment.side, comment.line, comment.startLine, comment.body, comment.severity, comment.origin, comment.originLabel, comment.persona, personaName, comment.status, comment.edited, covered, note, comment.posted, comment.evidence, if ((draft?.provider != null) && !(comment.origin == "reviewer" || comment.origin.startsWith("analysis:"))) draft.provider else null)
        }
        // Every job-derived value below falls back when there is no job: no lines read, no events,
        // no transcript and no usage.
        val walk = draft?.walk ?: emptyList()
        val linesRead = progress?.linesRead ?: 0
        val events = progress?.draftEvents?.sortedEvents ?: emptyList()
        val transcript = progress?.transcript?.allLines() ?: emptyList()
        val usage: DraftUsageResponse? = if (progress != null) manager.usageOf(progress) else null
        // With no active job, activity is null, cases are empty, total is 1 and finished is 0.
        // Because active implies progress is non-null, progress can be read directly there.
        return ReviewDraftResponse(base, head, status, lastMessage, draft?.summary ?: "", draft?.event ?: "comment", responses, draft?.pullRequest, draft?.postedUrl, draft?.postedAt, draft?.model, draft?.provider, draft?.updatedAt, draft?.cases ?: 0, draft?.threads ?: 0, walk, linesRead, progress?.failures ?: 0, if (active) progress.activity else null, if (active) progress.cases else emptyList(), if (active) progress.total else 1, if (active) progress.finished else 0, Strictness.parse(draft?.strictness).id, draft?.personas ?: emptyList(), draft?.proposed, draft?.dropped ?: emptyList(), draft?.omitted ?: emptyList(), draft?.requirements ?: emptyList(), events, usage, transcript)
    }

    /**
     * The draft and its comments are looked up by owner and repo only, so base and head play no
     * part in which draft is read.
     */
    private fun draftFor(target: ReviewTarget, store: ReviewStore): Draft? = store.findDraft(target.owner, target.repo)

    private fun commentsFor(target: ReviewTarget, store: ReviewStore): List<DraftComment> = store.listDraftComments(target.owner, target.repo)
}
