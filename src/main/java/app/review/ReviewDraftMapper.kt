/*
 * Turns a model-drafted review into draft comments, dropping proposals that cannot be placed and
 * counting why. buildDraftReview puts each proposal through fixed checks in order: blank body,
 * unknown file, out-of-range line, unread line. It then settles the start line, source, evidence
 * and severity. toCommentEvidence converts the evidence using the same read scope. Kept comments
 * are deduplicated and returned with notes that count each kind of drop, and buildReviewBody
 * separately folds comments on lines outside the diff into the review text.
 */
package app.review

import com.altatix.client.response.CommentEvidence
import com.altatix.client.response.EvidenceStep
import com.altatix.codereview.draft.write.DraftedEvidence
import com.altatix.codereview.draft.write.DraftedReview
import com.altatix.codereview.store.DraftComment
import java.util.UUID

object ReviewDraftMapper {
    private val validSeverities: Set<String> = setOf("blocker", "concern", "question", "nit")
    private val blockingSeverities: Set<String> = setOf("blocker", "concern")
    /**
     * Maps lowercase review actions to their uppercase event names.
     */
    val eventNames: Map<String, String> = mapOf(
        "comment" to "COMMENT",
        "approve" to "APPROVE",
        "request_changes" to "REQUEST_CHANGES",
    )

    /**
     * Trims the text, then strips at most one leading h, b, H and B, in that order, before
     * parsing, so " h12 " gives 12 and "b7" gives 7. Text that is not a number gives null, while
     * "-3" parses to -3 and is left for callers to reject.
     */
    private fun parseLineNumber(value: String?): Int? {
        return value?.trim()?.removePrefix("h")?.removePrefix("b")?.removePrefix("H")?.removePrefix("B")?.toIntOrNull()
    }

    internal fun buildDraftReview(
        reviewProposal: DraftedReview,
        filesByPath: Map<String, ChangedFile>,
        caseIds: Map<String, String>,
        threadIds: Map<String, String>,
        personaIds: Set<String>,
        ruleIds: Map<String, String>,
        readScope: ReviewLineScope?,
    ): DraftReviewResult {
        // Each check below counts its drop and skips to the next proposal, so a proposal is
        // counted under only the first check it fails.
        val offPR = ArrayList<String>()
        var missing = 0
        var unread = 0
        var blank = 0
        val comments = ArrayList<DraftComment>()
        for (proposal in reviewProposal.comments) {
            if (proposal.body.isBlank()) {
                blank += 1
                continue
            }
            var file = TestTargetResolver.findChangedFile(proposal.file, filesByPath)
            if (file == null) {
                offPR += proposal.file
                continue
            }
            // Base is chosen when side says "base" or the line text starts with "b", and head is
            // chosen otherwise.
            var side = if (proposal.side.trim().lowercase() == "base" || proposal.line.trim().startsWith("b")) "base" else "head"
            var count = if (side == "base") file.baseLines.size else file.headLines.size
            var line = parseLineNumber(proposal.line)
            // The line must fall within the chosen side's line list, so "b41" against a 40-line
            // base file counts as missing.
            if (line == null || line < 1 || line > count) {
                missing += 1
                continue
            }
            // A null scope lets every line through.
            var inScope = readScope?.covers(file.path, side, line)
            if (readScope != null && inScope == false) {
                unread += 1
                continue
            }
            var startLine = parseLineNumber(proposal.startLine)?.takeIf { it >= 1 && it < line }
            var source = proposal.source.trim()
            var sourceId: String? = null
            // A prefixed source keeps its full text as origin only when its key is known, and the
            // mapped id becomes the label. Any other source becomes "diff" with no label.
            if (source.startsWith("case:") && caseIds.containsKey(source.removePrefix("case:"))) {
                sourceId = caseIds[source.removePrefix("case:")]
            } else if (source.startsWith("thread:") && threadIds.containsKey(source.removePrefix("thread:"))) {
                sourceId = threadIds[source.removePrefix("thread:")]
            } else if (source.startsWith("rule:") && ruleIds.containsKey(source.removePrefix("rule:"))) {
                sourceId = ruleIds[source.removePrefix("rule:")]
            } else {
                source = "diff"
            }
            var evidence = proposal.evidence?.let { toCommentEvidence(it, filesByPath, readScope) }
            // A blocker or concern without evidence is downgraded to a question.
            var severity = proposal.severity.trim().lowercase()
            // An unknown severity such as "major" becomes "concern", and without evidence it then
            // ends as "question".
            if (severity !in validSeverities) {
                severity = "concern"
            }
            comments += DraftComment(
                id = UUID.randomUUID().toString(),
                file = file.path,
                side = side,
                line = line,
                startLine = startLine,
                body = proposal.body.trim().take(8000),
                severity = if (severity in blockingSeverities && evidence == null) "question" else severity,
                origin = source,
                originLabel = sourceId,
                status = "draft",
                persona = proposal.persona?.trim()?.lowercase()?.takeIf { personaIds.contains(it) },
                evidence = evidence,
            )
        }
        // The first comment with a given file, side, line and body is kept, and order is
        // preserved. Later copies with a different severity or start line still count as
        // duplicates.
        var seen = LinkedHashSet<List<Any?>>()
        var unique = comments.filter { seen.add(listOf(it.file, it.side, it.line, it.body)) }
        val notes = ArrayList<String>()
        if (offPR.isNotEmpty()) {
            // Counts every proposal but lists each file once, so two proposals on a.kt give "2 on
            // files … : a.kt".
            notes += offPR.size.toString() + " on files that did not change in this range: " + offPR.distinct().joinToString()
        }
        if (missing > 0) {
            notes += missing.toString() + " on lines the file does not have"
        }
        if (unread > 0) {
            notes += unread.toString() + " on lines the model was not shown and did not read"
        }
        if (blank > 0) {
            notes += blank.toString() + " with no text"
        }
        if (comments.size > unique.size) {
            notes += (comments.size - unique.size).toString() + " duplicates"
        }
        // totalCount is the raw proposal count, so subtracting the kept size gives the number
        // dropped.
        return DraftReviewResult(unique, reviewProposal.comments.size, notes)
    }

    // Converts a proposal's evidence. Returns null when the trigger or the contract is empty.
    // Trace steps without a positive line or a path, or outside the read scope on both sides, are dropped.
    internal fun toCommentEvidence(
        proposal: DraftedEvidence,
        filesByPath: Map<String, ChangedFile>,
        readScope: ReviewLineScope?,
    ): CommentEvidence? {
        var trigger = proposal.trigger.trim()
        var contract = proposal.prove.trim()
        if (trigger.isEmpty() || contract.isEmpty()) {
            return null
        }
        val steps = ArrayList<EvidenceStep>()
        for (hop in proposal.trace) {
            // An unparsable or non-positive line skips the step.
            var line = parseLineNumber(hop.line)?.takeIf { it > 0 } ?: continue
            // Falls back to the trimmed name given in the proposal, so a step may point at a file
            // that did not change.
            var path = TestTargetResolver.findChangedFile(hop.file, filesByPath)?.path
                ?: hop.file.trim().takeIf { it.isNotEmpty() }
                ?: continue
            // A step is kept when either side of the file is in the read scope.
            if (readScope != null && !readScope.covers(path, "head", line) && !readScope.covers(path, "base", line)) {
                continue
            }
            steps += EvidenceStep(file = path, line = line, note = hop.note.trim())
        }
        // Expected and actual may be empty, and only trigger and prove are required.
        return CommentEvidence(trigger, proposal.expected.trim(), proposal.actual.trim(), steps, contract)
    }

    // Appends the comments on lines outside the diff to the review body.
    fun buildReviewBody(reviewBody: String, offDiffComments: List<DraftComment>): String {
        // With no off-diff comments, the result is just the trimmed body.
        var body = StringBuilder(reviewBody.trim())
        if (offDiffComments.isNotEmpty()) {
            if (body.isNotEmpty()) {
                body.append("\n\n")
            }
            body.append("**Comments on lines outside the diff**\n")
            for (comment in offDiffComments) {
                var range = if (comment.startLine != null) comment.startLine.toString() + "-" + comment.line.toString() else comment.line.toString()
                // Newlines are indented by two spaces so that multi-line bodies stay inside their
                // list item.
                body.append("\n- `" + comment.file + "` " + (if (comment.side == "base") "(before) " else "") + "line " + range + ": " + comment.body.replace("\n", "\n  "))
            }
        }
        return body.toString()
    }
}
