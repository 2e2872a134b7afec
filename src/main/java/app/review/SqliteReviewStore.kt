/*
 * Stores one review draft per workspace and rangeKey across three tables: a single draft row,
 * ordered comment rows, and JSON history snapshots. Each public method passes its work to a
 * private Tx helper through database.read or database.write. storeDraft, clearDraft and
 * restoreSnapshot call recordHistory before they delete anything, so the snapshot captures the
 * state being replaced. List and object fields on drafts and comments are saved as JSON text, or
 * as a comma-joined string for personas, and are parsed back leniently, so unreadable values
 * become empty lists or null.
 */
package app.review

import com.altatix.client.Json
import com.altatix.client.response.CommentEvidence
import com.altatix.client.response.RequirementVerdictResponse
import com.altatix.client.response.WalkStepResponse
import com.altatix.codereview.store.Draft
import com.altatix.codereview.store.DraftComment
import com.altatix.codereview.store.DraftSnapshot
import com.altatix.codereview.store.HistoryEntry
import com.altatix.codereview.store.ReviewedRange
import com.altatix.sqlite.SqliteDatabase
import org.jetbrains.exposed.v1.core.ResultRow
import org.jetbrains.exposed.v1.core.SortOrder
import org.jetbrains.exposed.v1.core.and
import org.jetbrains.exposed.v1.core.eq
import org.jetbrains.exposed.v1.core.inList
import org.jetbrains.exposed.v1.core.notInList
import org.jetbrains.exposed.v1.jdbc.JdbcTransaction
import org.jetbrains.exposed.v1.jdbc.deleteWhere
import org.jetbrains.exposed.v1.jdbc.insert
import org.jetbrains.exposed.v1.jdbc.selectAll
import org.jetbrains.exposed.v1.jdbc.update
import java.util.UUID

/**
 * Review-drafts store backed by Exposed JDBC tables.
 */
class SqliteReviewStore(private val database: SqliteDatabase) : ReviewStore {

    /**
     * Returns null when no draft row exists for the pair. Comments are read separately through
     * listDraftComments, and a range can hold comments while findDraft still returns null.
     */
    override fun findDraft(workspace: String, rangeKey: String): Draft? =
        database.read { tx -> findDraftTx(workspace, rangeKey, tx) }

    override fun listDraftComments(workspace: String, rangeKey: String): List<DraftComment> =
        database.read { tx -> listDraftCommentsTx(workspace, rangeKey, tx) }

    /**
     * A null files set replaces the whole range. A non-null set replaces only the comments on
     * those files and keeps some fields of any existing draft row.
     */
    override fun storeDraft(workspace: String, rangeKey: String, files: Set<String>?, draft: Draft, comments: List<DraftComment>) {
        database.write { tx -> storeDraftTx(workspace, rangeKey, files, draft, comments, tx) }
    }

    /**
     * Returns true only when a history row with this id, workspace and rangeKey was removed.
     */
    override fun deleteHistoryEntry(workspace: String, rangeKey: String, id: String): Boolean =
        database.write { tx -> deleteSnapshotTx(workspace, rangeKey, id, tx) }

    override fun clearDraft(workspace: String, rangeKey: String): Boolean =
        database.write { tx -> clearDraftTx(workspace, rangeKey, tx) }

    /**
     * The ids are matched against comments within the workspace. See markPostedTx for how the
     * range is applied.
     */
    override fun markPosted(workspace: String, rangeKey: String, url: String, ids: List<String>) {
        database.write { tx -> markPostedTx(ids, workspace, rangeKey, url, tx) }
    }

    override fun updateComment(workspace: String, rangeKey: String, id: String, body: String?, status: String?): Boolean =
        database.write { tx -> updateCommentTx(workspace, rangeKey, id, body, status, tx) }

    override fun deleteComment(workspace: String, rangeKey: String, id: String) {
        database.write { tx -> deleteCommentTx(workspace, rangeKey, id, tx) }
    }

    override fun addComment(workspace: String, rangeKey: String, comment: DraftComment) {
        database.write { tx -> addCommentTx(workspace, rangeKey, comment, tx) }
    }

    override fun updateDraft(workspace: String, rangeKey: String, summary: String?, event: String?, pullRequest: Int?) {
        database.write { tx -> updateDraftTx(workspace, rangeKey, summary, event, pullRequest, tx) }
    }

    override fun listReviewedRanges(workspace: String): List<ReviewedRange> =
        database.read { tx -> findReviewedRanges(workspace, tx) }

    override fun listHistory(workspace: String, rangeKey: String): List<HistoryEntry> =
        database.read { tx -> findHistory(workspace, rangeKey, tx) }

    /**
     * Returns false when no snapshot with that id exists for this workspace and range.
     */
    override fun restoreSnapshot(workspace: String, rangeKey: String, id: String): Boolean =
        database.write { tx -> restoreSnapshotTx(workspace, rangeKey, id, tx) }

    /**
     * If several rows match, firstOrNull returns only one of them.
     */
    private fun findDraftTx(workspace: String, rangeKey: String, tx: JdbcTransaction): Draft? =
        ReviewDraftsTable.selectAll().where { (ReviewDraftsTable.workspace eq workspace) and (ReviewDraftsTable.rangeKey eq rangeKey) }
            .firstOrNull()?.let { row -> toDraft(row) }

    /**
     * Comments come back in stored position order, which is the order insertComment assigned.
     */
    private fun listDraftCommentsTx(workspace: String, rangeKey: String, tx: JdbcTransaction): List<DraftComment> =
        DraftCommentsTable.selectAll().where { (DraftCommentsTable.workspace eq workspace) and (DraftCommentsTable.rangeKey eq rangeKey) }
            .orderBy(DraftCommentsTable.position)
            .map { row -> toComment(row) }

    private fun storeDraftTx(
        workspace: String,
        rangeKey: String,
        files: Set<String>?,
        draft: Draft,
        comments: List<DraftComment>,
        tx: JdbcTransaction,
    ) {

        // Runs before any delete so the snapshot holds the prior draft and comments. The reason is
        // "replaced" for a whole-range store and "file" for a file-scoped one.
        recordHistory(workspace, rangeKey, if (files == null) "replaced" else "file")

        // Comments on files outside the given set survive a file-scoped store.
        val kept = DraftCommentsTable.selectAll()
            .where { (DraftCommentsTable.workspace eq workspace) and (DraftCommentsTable.rangeKey eq rangeKey) }
            .filter { row -> files != null && !files.contains(row[DraftCommentsTable.file]) }
            .map { row -> row[DraftCommentsTable.id] }

        // With files = setOf("a.kt") and stored comments on a.kt and b.kt, kept holds the b.kt
        // ids, so only the a.kt comments are deleted. With files null, kept is empty and every
        // comment in the range is deleted.
        DraftCommentsTable.deleteWhere {
            (DraftCommentsTable.workspace eq workspace) and
                (DraftCommentsTable.rangeKey eq rangeKey) and (DraftCommentsTable.id notInList kept)
        }

        // The old row is read before it is deleted, because the merge below takes its values from
        // it.
        val existing = ReviewDraftsTable.selectAll()
            .where { (ReviewDraftsTable.workspace eq workspace) and (ReviewDraftsTable.rangeKey eq rangeKey) }
            .firstOrNull()
        // True only for a file-scoped store over an existing draft. A whole-range store, or the
        // first store for a range, writes the incoming draft's values as given.
        val keepContext = files != null && existing != null

        ReviewDraftsTable.deleteWhere { (ReviewDraftsTable.workspace eq workspace) and (ReviewDraftsTable.rangeKey eq rangeKey) }
        ReviewDraftsTable.insert { st ->
            st[ReviewDraftsTable.workspace] = workspace
            st[ReviewDraftsTable.rangeKey] = rangeKey
            // A blank stored summary does not block the new one. With a stored "" and an incoming
            // "Looks good", the row gets "Looks good".
            st[summary] = if (keepContext && !existing[summary].isNullOrBlank()) existing[summary] else draft.summary
            st[event] = if (keepContext) existing[event] else draft.event
            // This fallback applies even on a whole-range store. The incoming pull request wins,
            // and the stored one is used only when the incoming value is null.
            st[pullRequest] = draft.pullRequest ?: existing?.get(ReviewDraftsTable.pullRequest)
            // Posting state is carried over only under keepContext. A whole-range store clears
            // postedUrl and postedAt.
            st[postedUrl] = if (keepContext) existing[ReviewDraftsTable.postedUrl] else null
            st[postedAt] = if (keepContext) existing[ReviewDraftsTable.postedAt] else null
            st[model] = draft.model
            // Under keepContext a stored non-null provider wins. Otherwise the incoming provider
            // is written.
            st[provider] = if (keepContext) existing[ReviewDraftsTable.provider] ?: draft.provider else draft.provider
            st[cases] = draft.cases
            st[threads] = draft.threads
            st[updatedAt] = draft.updatedAt
            st[strictness] = draft.strictness
            // Joined with commas here and split back on commas in toDraft.
            st[personas] = draft.personas.joinToString(",")
            st[proposed] = draft.proposed
            st[dropped] = Json.write(draft.dropped)
            st[omitted] = Json.write(draft.omitted)
            st[walk] = Json.write(draft.walk)
            // Under keepContext the stored JSON text is copied unchanged instead of being
            // serialized again.
            st[requirements] = if (keepContext) existing[ReviewDraftsTable.requirements] else Json.write(draft.requirements)
        }

        // Kept comments keep their old position values, and new ones are numbered from kept.size.
        // With 2 kept and 3 new comments, the new ones get positions 2, 3 and 4.
        var order = kept.size
        comments.forEach { c ->
            insertComment(workspace, rangeKey, c, order++)
        }
    }

    private fun addCommentTx(workspace: String, rangeKey: String, comment: DraftComment, tx: JdbcTransaction) {
        // The new comment goes one past the highest position in the range. With positions 0, 1 and 3
        // present it gets 4.
        val pos = DraftCommentsTable.selectAll()
            .where { (DraftCommentsTable.workspace eq workspace) and (DraftCommentsTable.rangeKey eq rangeKey) }
            .maxOfOrNull { it[DraftCommentsTable.position] }?.plus(1) ?: 0
        // A placeholder draft row is created when none exists, because findReviewedRanges lists
        // only ranges that have a draft row. Columns not set here take the table's defaults.
        if (ReviewDraftsTable.selectAll().where { (ReviewDraftsTable.workspace eq workspace) and (ReviewDraftsTable.rangeKey eq rangeKey) }.empty()) {
            ReviewDraftsTable.insert { st ->
                st[ReviewDraftsTable.workspace] = workspace
                st[ReviewDraftsTable.rangeKey] = rangeKey
                st[summary] = ""
                st[event] = "comment"
                st[cases] = 0
                st[threads] = 0
                st[updatedAt] = System.currentTimeMillis()
            }
        }
        insertComment(workspace, rangeKey, comment, pos)
    }

    private fun updateCommentTx(
        workspace: String,
        rangeKey: String,
        id: String,
        body: String?,
        status: String?,
        tx: JdbcTransaction,
    ): Boolean {
        // A body change also sets edited to true. A status change alone leaves edited as it was.
        val updated = DraftCommentsTable.update({
            (DraftCommentsTable.workspace eq workspace) and (DraftCommentsTable.rangeKey eq rangeKey) and (DraftCommentsTable.id eq id)
        }) {
            if (body != null) {
                it[DraftCommentsTable.body] = body
                it[edited] = true
            }
            if (status != null) it[DraftCommentsTable.status] = status
        }
        // False when no comment with this id exists in the workspace and range.
        return updated > 0
    }

    private fun deleteCommentTx(workspace: String, rangeKey: String, id: String, tx: JdbcTransaction) {
        DraftCommentsTable.deleteWhere {
            (DraftCommentsTable.workspace eq workspace) and (DraftCommentsTable.rangeKey eq rangeKey) and (DraftCommentsTable.id eq id)
        }
    }

    private fun updateDraftTx(workspace: String, rangeKey: String, summary: String?, event: String?, pullRequest: Int?, tx: JdbcTransaction) {
        // updatedAt is set on every call, even when summary, event and pullRequest are all null.
        // If there is no draft row, nothing changes.
        ReviewDraftsTable.update({ (ReviewDraftsTable.workspace eq workspace) and (ReviewDraftsTable.rangeKey eq rangeKey) }) {
            if (summary != null) it[ReviewDraftsTable.summary] = summary
            if (event != null) it[ReviewDraftsTable.event] = event
            if (pullRequest != null) it[ReviewDraftsTable.pullRequest] = pullRequest
            it[updatedAt] = System.currentTimeMillis()
        }
    }

    /**
     * Builds one summary per draft row in the workspace, with the most recently updated first.
     */
    private fun findReviewedRanges(workspace: String, tx: JdbcTransaction): List<ReviewedRange> {
        // Dismissed comments are left out of both the comment count and the posted count.
        val comments = DraftCommentsTable.selectAll().where { DraftCommentsTable.workspace eq workspace }
            .map { row ->
                Triple(
                    row[DraftCommentsTable.rangeKey],
                    row[DraftCommentsTable.status],
                    row[DraftCommentsTable.posted],
                )
            }
            .filter { (_, status, _) -> status != "dismissed" }
        // Grouping by rangeKey lets each draft row find its comments in one pass, without a query
        // per range.
        val byRange = comments.groupBy { it.first }
        // Ranges that have comments but no draft row are not listed, because the result is built
        // from draft rows.
        return ReviewDraftsTable.selectAll().where { ReviewDraftsTable.workspace eq workspace }
            .orderBy(ReviewDraftsTable.updatedAt, SortOrder.DESC)
            .map { row ->
                val key = row[ReviewDraftsTable.rangeKey]
                // With three comments in a range, one dismissed and one of the other two posted,
                // the entry reports 2 comments and 1 posted.
                val rows = byRange[key] ?: emptyList()
                ReviewedRange(
                    key,
                    row[ReviewDraftsTable.pullRequest],
                    row[ReviewDraftsTable.postedUrl],
                    row[ReviewDraftsTable.postedAt],
                    row[ReviewDraftsTable.model],
                    row[ReviewDraftsTable.summary].isNotBlank(),
                    rows.size,
                    rows.count { it.third },
                    row[ReviewDraftsTable.updatedAt],
                )
            }
    }

    /**
     * Newest snapshots come first. A snapshot whose JSON cannot be read is skipped without an
     * error.
     */
    private fun findHistory(workspace: String, rangeKey: String, tx: JdbcTransaction): List<HistoryEntry> =
        DraftHistoryTable.selectAll()
            .where { (DraftHistoryTable.workspace eq workspace) and (DraftHistoryTable.rangeKey eq rangeKey) }
            .orderBy(DraftHistoryTable.createdAt, SortOrder.DESC)
            .mapNotNull { row ->
                val snap = runCatching { Json.mapper.readValue(row[DraftHistoryTable.snapshot], DraftSnapshot::class.java) }.getOrNull()
                    ?: return@mapNotNull null
                HistoryEntry(
                    row[DraftHistoryTable.id],
                    row[DraftHistoryTable.createdAt],
                    row[DraftHistoryTable.reason],
                    snap,
                )
            }

    private fun restoreSnapshotTx(workspace: String, rangeKey: String, id: String, tx: JdbcTransaction): Boolean {
        // Matches on workspace, rangeKey and id together, so an id from another range returns
        // false.
        val row = DraftHistoryTable.selectAll()
            .where { (DraftHistoryTable.workspace eq workspace) and (DraftHistoryTable.rangeKey eq rangeKey) and (DraftHistoryTable.id eq id) }
            .firstOrNull()
            ?: return false
        // Unlike findHistory, a malformed snapshot throws here instead of being skipped.
        val snap = Json.mapper.readValue(row[DraftHistoryTable.snapshot], DraftSnapshot::class.java)

        // The current state is recorded first, so the restore can itself be undone. The restored
        // entry stays in the history.
        recordHistory(workspace, rangeKey, "restored")

        DraftCommentsTable.deleteWhere { (DraftCommentsTable.workspace eq workspace) and (DraftCommentsTable.rangeKey eq rangeKey) }
        ReviewDraftsTable.deleteWhere { (ReviewDraftsTable.workspace eq workspace) and (ReviewDraftsTable.rangeKey eq rangeKey) }

        // A snapshot without a draft restores only comments. Comments are renumbered 0, 1, 2 and
        // so on in snapshot order, which recordHistory saved in position order.
        snap.draft?.let { insertDraft(workspace, rangeKey, it) }
        snap.comments.forEachIndexed { idx, c ->
            insertComment(workspace, rangeKey, c, idx)
        }
        return true
    }

    private fun deleteSnapshotTx(workspace: String, rangeKey: String, id: String, tx: JdbcTransaction): Boolean {
        val deleted = DraftHistoryTable.deleteWhere {
            (DraftHistoryTable.workspace eq workspace) and (DraftHistoryTable.rangeKey eq rangeKey) and (DraftHistoryTable.id eq id)
        }
        return deleted > 0
    }

    private fun clearDraftTx(workspace: String, rangeKey: String, tx: JdbcTransaction): Boolean {
        // Computed before the deletes, so the result reports whether anything existed to clear.
        val had = ReviewDraftsTable.selectAll()
            .where { (ReviewDraftsTable.workspace eq workspace) and (ReviewDraftsTable.rangeKey eq rangeKey) }
            .count() > 0 ||
            DraftCommentsTable.selectAll()
                .where { (DraftCommentsTable.workspace eq workspace) and (DraftCommentsTable.rangeKey eq rangeKey) }
                .count() > 0

        // If the range held nothing worth saving, recordHistory adds no entry.
        recordHistory(workspace, rangeKey, "cleared")

        DraftCommentsTable.deleteWhere { (DraftCommentsTable.workspace eq workspace) and (DraftCommentsTable.rangeKey eq rangeKey) }
        ReviewDraftsTable.deleteWhere { (ReviewDraftsTable.workspace eq workspace) and (ReviewDraftsTable.rangeKey eq rangeKey) }
        return had
    }

    /**
     * Snapshots the current draft row and its comments as a DraftSnapshot under the given reason.
     * Callers must run it before their deletes.
     */
    private fun recordHistory(workspace: String, rangeKey: String, reason: String) {
        val draftRow = ReviewDraftsTable.selectAll().where { (ReviewDraftsTable.workspace eq workspace) and (ReviewDraftsTable.rangeKey eq rangeKey) }.firstOrNull()
        val draft = draftRow?.let { row -> toDraft(row) }
        val comments = DraftCommentsTable.selectAll()
            .where { (DraftCommentsTable.workspace eq workspace) and (DraftCommentsTable.rangeKey eq rangeKey) }
            .orderBy(DraftCommentsTable.position)
            .map { row -> toComment(row) }
        // Nothing worth snapshotting: no comments and no summary.
        if (comments.isEmpty() && draft?.summary.isNullOrBlank()) return
        // Each history entry gets a random UUID as its id, which is what restoreSnapshot and
        // deleteHistoryEntry look up.
        DraftHistoryTable.insert { st ->
            st[id] = UUID.randomUUID().toString()
            st[DraftHistoryTable.workspace] = workspace
            st[DraftHistoryTable.rangeKey] = rangeKey
            // History ordering in findHistory relies on this timestamp.
            st[createdAt] = System.currentTimeMillis()
            st[DraftHistoryTable.reason] = reason
            st[snapshot] = Json.write(DraftSnapshot(draft, comments))
        }
    }

    /**
     * Writes every field of the draft exactly as given, with none of the merging that storeDraftTx
     * does. restoreSnapshotTx uses it to put a snapshot back.
     */
    private fun insertDraft(workspace: String, rangeKey: String, draft: Draft) {
        ReviewDraftsTable.insert { st ->
            st[ReviewDraftsTable.workspace] = workspace
            st[ReviewDraftsTable.rangeKey] = rangeKey
            st[summary] = draft.summary
            st[event] = draft.event
            st[pullRequest] = draft.pullRequest
            st[postedUrl] = draft.postedUrl
            st[postedAt] = draft.postedAt
            st[model] = draft.model
            st[cases] = draft.cases
            st[threads] = draft.threads
            st[updatedAt] = draft.updatedAt
            st[strictness] = draft.strictness
            st[personas] = draft.personas.joinToString(",")
            st[proposed] = draft.proposed
            st[dropped] = Json.write(draft.dropped)
            st[omitted] = Json.write(draft.omitted)
            st[walk] = Json.write(draft.walk)
            st[provider] = draft.provider
            st[requirements] = Json.write(draft.requirements)
        }
    }

    /**
     * The caller chooses the position. A null evidence is stored as NULL, and any other value is
     * stored as JSON.
     */
    private fun insertComment(workspace: String, rangeKey: String, comment: DraftComment, order: Int) {
        DraftCommentsTable.insert { st ->
            st[id] = comment.id
            st[DraftCommentsTable.workspace] = workspace
            st[DraftCommentsTable.rangeKey] = rangeKey
            st[file] = comment.file
            st[side] = comment.side
            st[line] = comment.line
            st[startLine] = comment.startLine
            st[body] = comment.body
            st[severity] = comment.severity
            st[origin] = comment.origin
            st[originLabel] = comment.originLabel
            st[persona] = comment.persona
            st[evidence] = comment.evidence?.let { Json.write(it) }
            st[status] = comment.status
            st[edited] = comment.edited
            st[posted] = comment.posted
            st[position] = order
        }
    }

    /**
     * Sets the posted URL and the current time on the draft row. Comments are matched only by
     * workspace and id, so the listed ids are marked posted whatever range they belong to.
     */
    private fun markPostedTx(ids: List<String>, workspace: String, rangeKey: String, url: String, tx: JdbcTransaction) {
        ReviewDraftsTable.update({ (ReviewDraftsTable.workspace eq workspace) and (ReviewDraftsTable.rangeKey eq rangeKey) }) {
            it[postedUrl] = url
            it[postedAt] = System.currentTimeMillis()
        }
        // No comment update is made when the id list is empty.
        if (ids.isNotEmpty()) {
            DraftCommentsTable.update({ (DraftCommentsTable.workspace eq workspace) and (DraftCommentsTable.id inList ids) }) {
                it[posted] = true
            }
        }
    }

    /**
     * Turns a draft row back into a Draft. Personas split on commas with blank pieces dropped, so
     * "a,,b" gives [a, b] and a null column gives an empty list.
     */
    private fun toDraft(row: ResultRow): Draft = Draft(
        summary = row[ReviewDraftsTable.summary],
        event = row[ReviewDraftsTable.event],
        pullRequest = row[ReviewDraftsTable.pullRequest],
        postedUrl = row[ReviewDraftsTable.postedUrl],
        postedAt = row[ReviewDraftsTable.postedAt],
        model = row[ReviewDraftsTable.model],
        cases = row[ReviewDraftsTable.cases],
        threads = row[ReviewDraftsTable.threads],
        updatedAt = row[ReviewDraftsTable.updatedAt],
        strictness = row[ReviewDraftsTable.strictness],
        personas = row[ReviewDraftsTable.personas]?.split(",")?.filter { it.isNotBlank() } ?: emptyList(),
        proposed = row[ReviewDraftsTable.proposed],
        dropped = parseStringList(row[ReviewDraftsTable.dropped]),
        omitted = parseStringList(row[ReviewDraftsTable.omitted]),
        walk = row[ReviewDraftsTable.walk]?.let {
            // Unreadable walk JSON gives an empty list rather than an error. The requirements
            // column below is handled the same way.
            runCatching { Json.mapper.readValue(it, Array<WalkStepResponse>::class.java).toList() }.getOrNull()
        } ?: emptyList(),
        provider = row[ReviewDraftsTable.provider],
        requirements = row[ReviewDraftsTable.requirements]?.let {
            runCatching { Json.mapper.readValue(it, Array<RequirementVerdictResponse>::class.java).toList() }.getOrNull()
        } ?: emptyList(),
    )

    /**
     * Turns a comment row back into a DraftComment. An unreadable evidence value becomes null
     * through parseEvidence.
     */
    private fun toComment(row: ResultRow): DraftComment = DraftComment(
        id = row[DraftCommentsTable.id],
        file = row[DraftCommentsTable.file],
        side = row[DraftCommentsTable.side],
        line = row[DraftCommentsTable.line],
        startLine = row[DraftCommentsTable.startLine],
        body = row[DraftCommentsTable.body],
        severity = row[DraftCommentsTable.severity],
        origin = row[DraftCommentsTable.origin],
        originLabel = row[DraftCommentsTable.originLabel],
        status = row[DraftCommentsTable.status],
        edited = row[DraftCommentsTable.edited],
        posted = row[DraftCommentsTable.posted],
        persona = row[DraftCommentsTable.persona],
        evidence = parseEvidence(row[DraftCommentsTable.evidence]),
    )

    /**
     * Null input and JSON that cannot be parsed both give null.
     */
    private fun parseEvidence(json: String?): CommentEvidence? =
        json?.let { raw -> runCatching { Json.mapper.readValue(raw, CommentEvidence::class.java) }.getOrNull() }

    /**
     * Null input and JSON that cannot be parsed both give an empty list, so dropped and omitted
     * are never null.
     */
    private fun parseStringList(json: String?): List<String> =
        json?.let { raw -> runCatching { Json.mapper.readValue(raw, Array<String>::class.java).toList() }.getOrNull() } ?: emptyList()
}
