package app.review

import com.altatix.client.response.ReviewResponse
import java.util.concurrent.CancellationException
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

/**
 * Loads what the diff view renders: the review envelope and each changed file's lines and hunks.
 */
class ReviewService(
    private val workspace: WorkspaceProvider,
    private val client: ReviewClient,
) {
    fun getWorkspacePath(): String? = workspace.path?.toString()

    /** The same as [getWorkspacePath]. */
    fun workspacePath(): String? = getWorkspacePath()

    /** Fetches the review envelope for the open workspace; a missing head commit becomes `WORKTREE`. */
    suspend fun loadReview(base: String, head: String): ReviewTarget {
        // Checked before the fetch, so nothing is requested when no folder is open.
        val path = workspace.path?.toString()
            ?: throw ApiException("NO_WORKSPACE", "Open a folder first.")
        val envelope = client.fetchReview(base, head)
        val baseSha = envelope.base.sha
            ?: throw ApiException("RANGE_INVALID", "The base of a review is a commit.")
        // With no head commit the range reads like "abc..WORKTREE".
        val headSha = envelope.head.sha ?: "WORKTREE"
        return ReviewTarget(
            owner = path,
            repo = "$baseSha..$headSha",
            review = envelope,
        )
    }

    /**
     * Fetches every changed file's lines and hunks, one file after another. Files whose diff fails
     * to load are skipped rather than failing the whole load.
     */
    suspend fun buildFileDiffs(
        base: String,
        head: String,
        envelope: ReviewResponse,
        paths: Set<String>? = null,
    ): Map<String, ChangedFile> =
        envelope.changedFiles
            .filter { paths == null || it.path in paths }
            .mapNotNull { file ->
                val payload = try {
                    client.fetchDiff(base, head, file.path, file.oldPath)
                } catch (e: CancellationException) {
                    // Rethrows if the caller itself was cancelled; otherwise the file is skipped.
                    currentCoroutineContext().ensureActive()
                    null
                } catch (e: Throwable) {
                    // Any other failure, Errors included, drops only this file.
                    null
                } ?: return@mapNotNull null
                // A missing side counts as zero lines. lines() keeps a trailing empty entry, so
                // "a\nb\n" gives three lines, not two.
                val baseLines = payload.base?.lines() ?: emptyList()
                val headLines = payload.head?.lines() ?: emptyList()
                val hunks = DiffHunks.buildHunks(payload.edits, baseLines.size, headLines.size)
                // Keyed by path; if a path repeats, toMap keeps the later entry.
                file.path to ChangedFile(
                    path = file.path,
                    status = file.status,
                    baseLines = baseLines,
                    headLines = headLines,
                    hunks = hunks,
                    previousPath = file.oldPath,
                )
            }
            .toMap()
}
