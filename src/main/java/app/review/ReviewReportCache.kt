package app.review

import com.altatix.cache.KeptAnswers
import com.altatix.cache.MemoryPolicy
import com.altatix.staticanalysis.AnalysisReport
import java.nio.file.Path
import java.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext

/**
 * Whole-file static-analysis reports, cached in process memory only.
 *
 * Only the two analyser reports are cached; everything else is rebuilt for each request.
 */
class ReviewReportCache(
    private val reviewService: ReviewService,
    private val analyzers: AnalyzerSet,
    private val ruleSetLoader: (String) -> RuleSet = { RuleSet.empty() },
    private val snapshotFactory: LintSnapshotFactory = LintSnapshotFactory(),
    scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
) {
    // Entries expire after one hour and are bounded both by count and by estimated weight.
    private val cache = AsyncCache<String, DeltaSnapshot>(
        scope,
        MemoryPolicy(entries = 50, ttl = ttl,
                     maxWeightBytes = MAX_RESIDENT_BYTES),
        weigher = ::estimateWeight
    )

    private companion object {
        val ttl: Duration = Duration.ofHours(1)

        /** Upper bound on the total weight of resident reports, in bytes. */
        const val MAX_RESIDENT_BYTES: Long = 64L * 1024 * 1024
    }

    /** Registers the single in-memory store this class owns. */
    fun registerCache(cacheRegistry: CacheRegistry) {
        cacheRegistry.register("Code Review \u00B7 whole-file reports, in memory", cache)
    }

    /**
     * Resolves the review, its changed files, its revisions and both whole-file analysis
     * requests. No analysis runs here.
     */
    suspend fun buildReview(base: String, head: String): ReviewContext =
        withContext(Dispatchers.IO) {
            val target = reviewService.loadReview(base, head)
            val bodies = reviewService.buildFileDiffs(base, head, target.review)
                .filterValues { !DiffPacker.isExcluded(it.path)
                    && (it.previousPath?.let(DiffPacker::isExcluded) != true) }

            // Sorting by path gives both requests and the fingerprint a stable file order.
            val files = bodies.values.sortedBy { it.path }
            val ruleSet = ruleSetLoader(target.owner)

            val baseSha = target.review.base.sha
                ?: throw HttpError("RANGE_INVALID", "The base of a review is a commit.")
            // WORKTREE only labels the head revision for the analyser; the cache key uses a
            // content fingerprint instead, so different worktree states get separate entries.
            val headSha = target.review.head.sha ?: "WORKTREE"

            val root = Path.of(target.owner)

            // Every line of a file counts as changed, so the analyser reports on the whole file.
            val headRequest = AnalysisRequest(
                changedLines = files.filter { it.headLines.isNotEmpty() }
                    .map { wholeFile(it.path, it.headLines) },
                repoPath = root,
                fileSource = ruleSet,
                headSha = headSha,
                repository = target.review.repository
            )
            // Files with no base lines are left out of this request, just as files with no head
            // lines are left out of the head request.
            val baseRequest = AnalysisRequest(
                changedLines = files.filter { it.baseLines.isNotEmpty() }
                    .map { wholeFile(it.previousPath ?: it.path, it.baseLines) },
                repoPath = root,
                fileSource = ruleSet,
                headSha = baseSha,
                repository = target.review.repository,
                headRevision = headSha
            )

            // This snapshot is built from a request with no files; its rulesStamp is part of the
            // cache key.
            val summary = snapshotFactory.buildSnapshot(
                AnalysisRequest(
                    emptyList(),
                    root,
                    ruleSet,
                    headSha,
                    target.review.repository
                ),
                analyzers.getLinters()
            )

            // Without a head commit, the file contents stand in for the head revision.
            val versionKey = KeptAnswers.keyOf(
                target.owner,
                baseSha,
                target.review.head.sha
                    ?: fingerprint(files),
                target.review.repository,
                files.flatMap { listOfNotNull(it.path, it.previousPath) }.sorted().joinToString("\n"),
                summary.rulesStamp
            )

            ReviewContext(root, target.review.repository, baseSha, headSha,
                files, ruleSet, baseRequest, headRequest, summary, versionKey)
        }

    /** Both reports for the review, cached. A failed analysis is dropped from the cache. */
    suspend fun loadReview(ctx: ReviewContext): DeltaSnapshot {
        // A report with any failed file still reaches this caller, but its entry is dropped so the
        // next request runs both analyses again.
        val result = cache.getOrLoad(ctx.cacheKey) { analyzeBoth(ctx) }
        if (result.baseReport.failed.isNotEmpty() || result.headReport.failed.isNotEmpty()) {
            cache.invalidate(ctx.cacheKey)
        }
        return result
    }

    // Both analyses run at once; if either throws, the other is cancelled and the exception leaves
    // this function.
    internal suspend fun analyzeBoth(ctx: ReviewContext): DeltaSnapshot = coroutineScope {
        val baseReport = async { analyzers.analyze(ctx.baseRequest) }
        val headReport = async { analyzers.analyze(ctx.headRequest) }
        DeltaSnapshot(ctx, baseReport.await(), headReport.await())
    }

    // Line numbers start at 1, so three lines give {1, 2, 3} and an empty list gives an empty set.
    private fun wholeFile(path: String, lines: List<String>): ChangedLines =
        ChangedLines(path, lines, (1..lines.size).toSet())

    // A null previousPath becomes an empty string so every file adds exactly five fields and fields
    // cannot shift between files.
    private fun fingerprint(files: List<ChangedFile>): String =
        KeptAnswers.keyOf(
            *files.flatMap { file ->
                listOf(file.path, file.previousPath ?: "", file.status,
                    file.baseLines.joinToString("\n"), file.headLines.joinToString("\n"))
            }.toTypedArray()
        )

    // Counts input line characters, not report text. For example, 1,000 characters and 4 findings
    // give 1,000 * 2 + 4 * 512 = 4,048 bytes.
    private fun estimateWeight(result: DeltaSnapshot): Long {
        var chars = 0L
        for (file in result.input.files) {
            for (line in file.baseLines) chars += line.length
            for (line in file.headLines) chars += line.length
        }
        // Two bytes per character, plus a flat 512 bytes per finding.
        return chars * 2 + (result.baseReport.findings.size + result.headReport.findings.size) * 512L
    }

    /** Everything a request needs except the two analyser reports. */
    class ReviewContext internal constructor(
        val root: Path,
        val repository: String,
        val baseSha: String,
        val headSha: String,
        val files: List<ChangedFile>,
        private val ruleSet: RuleSet,
        val baseRequest: AnalysisRequest,
        val headRequest: AnalysisRequest,
        val summary: LinterSettings,
        val cacheKey: String,
    )

    /** The base and head reports for one [ReviewContext]. */
    class DeltaSnapshot internal constructor(
        val input: ReviewContext,
        val baseReport: AnalysisReport,
        val headReport: AnalysisReport
    )
}
