package app.review

import com.altatix.client.response.FileChange
import com.altatix.client.response.PresentationBundle
import com.altatix.client.response.PresentationFile
import com.altatix.client.response.SneakResponse
import java.nio.file.Path
import java.time.Clock
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext

/**
 * Builds the presentation bundle for a review: its title, the sneak without the parts the
 * page does not carry, and each changed file with its diff or the reason it has none.
 */
class PresentationBuilder(
    private val context: ReviewService,
    private val client: ReviewClient,
    private val briefings: BriefingClient,
    private val clock: Clock = Clock.systemUTC(),
) : PresentationClient {
    override suspend fun fetchPresentation(baseRef: String, headRef: String): PresentationBundle {
        val loaded = withContext(Dispatchers.IO) { context.loadReview(baseRef, headRef) }
        val review = loaded.review
        // Thrown before the sneak and any diffs are fetched.
        if (!review.casesReady) throw HttpError(
            "CASES_PENDING",
            "This change is still being analysed. Its page can be made once its cases are listed.",
            409,
        )

        val sneak = briefings.fetchSneak(baseRef, headRef)

        // Each file's snapshot is fetched on its own, on the limited IO dispatcher. They do
        // not depend on each other, so they run side by side.
        val diffs = coroutineScope {
            // awaitAll returns results in changedFiles order, so the budget below is consumed in
            // that order, not in order of completion.
            loaded.review.changedFiles.map { change ->
                async { withContext(dispatcher) { loadFileDiff(baseRef, headRef, change) } }
            }.awaitAll()
        }
        val files = toPresentationFiles(diffs)

        return PresentationBundle(
            1,
            "${fileNameOf(loaded.root)}: ${review.base.label} → ${review.head.label}",
            fileNameOf(loaded.root),
            review.base,
            review.head,
            clock.instant().toString(),
            stripSneakDetails(sneak),
            files,
            3,
        )
    }

    /**
     * One file's snapshot, or the reason there is none: it could not be fetched, is not text,
     * or changes too many lines. A failure stays with its own file, so it cannot cost the
     * other files their diffs.
     */
    private suspend fun loadFileDiff(baseRef: String, headRef: String, file: FileChange): FileOutcome {
        // Any exception from the fetch becomes a null diff, so that one file gets a reason instead
        // of failing the whole page.
        val diff = runCatching {
            client.fetchDiff(baseRef, headRef, file.path, file.oldPath)
        }.getOrNull()
        // Only both sides missing counts as unreadable; a file with just one side, as when added
        // or deleted, still gets a diff.
        if (diff == null || (diff.base == null && diff.head == null)) {
            return FileOutcome(file, null, "Not text, or it could not be read.")
        }
        val stats = ReviewDiffBuilder.diffStats(diff)
        return when {
            // Per-file cap checked before the page budget; a file of exactly 2000 changed lines is
            // still kept.
            stats.changedLines > 2000 -> {
                FileOutcome(file, null, "${stats.changedLines} lines of changes: too long for the page.")
            }

            else -> FileOutcome(file, stats, null)
        }
    }

    /**
     * Keeps each file's snapshot while it fits in what is left of the page's line budget; a
     * file whose snapshot does not fit, or that has none, gets a reason instead.
     */
    private fun toPresentationFiles(diffs: List<FileOutcome>): List<PresentationFile> {
        // Budget spent greedily in file order: a file that does not fit is left out, but a smaller
        // later one can still fit. With 1500 left, an 1800-line file is skipped and a later
        // 900-line file is kept, leaving 600.
        var remained = 40000
        return diffs.map { diff ->
            val kept = diff.stats?.takeIf { it.changedLines <= remained }
            if (kept != null) remained -= kept.changedLines
            PresentationFile(
                diff.file.path,
                diff.file.oldPath,
                diff.file.status,
                diff.file.added,
                diff.file.removed,
                kept?.diff,
                diff.skipReason
                    ?: if (kept == null) "Left out to keep the page a readable size." else null,
            )
        }
    }

    /**
     * Returns a copy of the sneak with its question lists emptied and some details cleared:
     * in the response itself, its testing, and every story's chapters and checks.
     */
    private fun stripSneakDetails(sneak: SneakResponse): SneakResponse =
        sneak.copy(
            stories = sneak.stories.map { story ->
                story.copy(
                    chapters = story.chapters.map { chapter ->
                        chapter.copy(excerpt = null, detail = null, questions = emptyList())
                    },
                    checks = story.checks.copy(questions = emptyList()),
                )
            },
            detail = null,
            testing = sneak.testing.copy(detail = null, questions = emptyList()),
            questions = emptyList(),
        )

    /** One file's snapshot, or the reason there is none. */
    private class FileOutcome(
        val file: FileChange,
        val stats: ReviewDiffBuilder.DiffStats?,
        val skipReason: String?,
    )

    companion object {
        // Shared by every builder instance, so all of them together run at most 4 diff fetches at
        // once.
        private val dispatcher: CoroutineDispatcher = Dispatchers.IO.limitedParallelism(4)
    }

    /**
     * A path with no file name part, such as a root, yields an empty name.
     */
    private fun fileNameOf(path: String): String =
        Path.of(path).fileName?.toString().orEmpty()
}
