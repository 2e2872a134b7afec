/*
 * Builds a review comment from a request's evidence using three injected functions: one resolves
 * ticked files into entries, one sends those entries to a branch, and one writes summary notes.
 * Any file problem throws ApiException, so a partial comment is never returned.
 */
package app.review

import com.altatix.client.request.PostReviewRequest
import com.altatix.codereview.draft.evidence.EvidenceMarkdown
import com.altatix.codereview.github.EvidenceBranch
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Turns a posting request's evidence into the text that goes in the review
 * comment. Without evidence the given text comes back unchanged.
 */
class EvidencePoster(
    private val summary: suspend (base: String, head: String, EvidenceMarkdown.Choice) -> String =
        { _, _, _ -> "" },
    private val branches: suspend (base: String, head: String, List<String>) -> List<EvidenceBranch.FileEntry> =
        { _, _, _ -> emptyList() },
    // The default refuses rather than sending nothing silently.
    private val push: suspend (request: PostReviewRequest, branch: String, List<EvidenceBranch.FileEntry>) -> EvidenceBranch.Result =
        { _, _, _ -> EvidenceBranch.Refused("start", "Sending files is not set up.") },
) {

    suspend fun buildComment(request: PostReviewRequest, fallback: String): String {
        val evidence = request.evidence
        if (evidence == null) return fallback

        val base = request.base
        val head = request.head
        // Files are pushed before the summary is requested, so a missing file or a refused push
        // throws before summary runs.
        val files = if (evidence.files.isEmpty()) "" else pushFiles(request, evidence.files)
        val notes = summary(base, head, EvidenceMarkdown.Choice(evidence.delta, evidence.plan, evidence.scores))

        if (notes.isBlank() && files.isBlank()) return fallback
        // Blank parts are dropped, so empty notes give "fallback\n\nfiles".
        return listOf(fallback, notes, files)
            .filter { it.isNotBlank() }
            .joinToString("\n\n")
    }

    private suspend fun pushFiles(request: PostReviewRequest, files: List<String>): String {
        val entries = branches(request.base, request.head, files)
        // A count mismatch means some ticked file could not be resolved, and throwing here stops
        // anything from being sent.
        if (entries.size != files.size) {
            throw ApiException(
                code = "EVIDENCE_FILE",
                message = "A file you ticked is no longer there. Nothing was posted."
            )
        }

        // Characters other than letters, digits, dot, underscore and dash become underscores, so
        // base "main" and head "feat/x" give "main..feat_x".
        val branch = request.base.plus("..").plus(request.head)
            .replace(Regex("[^A-Za-z0-9._-]"), "_")
        val result = withContext(Dispatchers.IO) { push(request, branch, entries) }

        // Pushed yields a Markdown "Files" list with one link line per entry, and Refused becomes
        // an ApiException naming the failed step and its reason.
        return when (result) {
            is EvidenceBranch.Pushed -> "### Files\n" + result.links.entries.joinToString("\n") { (name, link) ->
                "- [$name]($link)"
            }
            is EvidenceBranch.Refused -> throw ApiException(
                code = "EVIDENCE_PUSH",
                message = "Nothing was posted: sending the evidence failed at the step " +
                    "\"${result.step}\" (${result.reason})."
            )
        }
    }
}
