/*
 * Serves a repository's review-health data: score trends and baseline standing from stored Scans,
 * per-file and per-change scores, goals, streaks, leaderboards and shareable score summaries.
 * Change scores come from `loadScores`, which prepares a review through `reportCache` and then
 * scores it on the IO dispatcher. Folder-wide Scans go through a `ScanController` wrapping a
 * `HealthScan`, and `scanContext` supplies that scan's rules. `createScorer` is where settings,
 * triage verdicts and noise rates meet; verdicts and noise rates are keyed by the folder's real
 * path. Features whose store is absent (`scans`, `goals`) answer with a 501 `ApiException` instead
 * of data.
 */
package app.review

import com.altatix.client.request.GoalRequest
import com.altatix.client.response.AboveBaselineResponse
import com.altatix.client.response.BaselineAfterResponse
import com.altatix.client.response.BaselineStandingResponse
import com.altatix.client.response.CalibrationResponse
import com.altatix.client.response.ChangeScoreResponse
import com.altatix.client.response.ChargeResponse
import com.altatix.client.response.DefinedInResponse
import com.altatix.client.response.FileScoreResponse
import com.altatix.client.response.GoalResponse
import com.altatix.client.response.LeaderboardRowResponse
import com.altatix.client.response.NoiseRateResponse
import com.altatix.client.response.RulesVersionResponse
import com.altatix.client.response.ScanPointResponse
import com.altatix.client.response.ScanProgressResponse
import com.altatix.client.response.ScoreTrendResponse
import com.altatix.client.response.StreakResponse
import com.altatix.codereview.github.GitHubRepo
import com.altatix.codereview.health.Baseline
import com.altatix.codereview.health.CalibrationNote
import com.altatix.codereview.health.FileScorer
import com.altatix.codereview.health.HealthScan
import com.altatix.codereview.health.NoiseRate
import com.altatix.codereview.health.ReviewHealth
import com.altatix.codereview.health.ScoreTable
import com.altatix.linter.metric.Metrics
import com.altatix.sourceparser.Language
import com.altatix.staticanalysis.AnalyzerFinding
import java.nio.file.Files
import java.nio.file.Path
import java.time.Duration
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.withContext

/**
 * Default arguments are evaluated in order, so `snapshotFactory` is built from the `scoreTable`
 * and `noiseRates` given above it, and `reportCache` from `snapshotFactory`. The default
 * `rootPathSupplier` returns null, which makes every folder-based call return null, empty data or
 * a 409.
 */
class ReviewHealthService(
    private val service: ReviewService,
    private val changes: AnalyzerSet,
    private val fileSource: (String) -> RuleSet,
    private val verdictCache: VerdictCache,
    internal val noiseRates: (String) -> Map<String, NoiseRate>,
    internal val scans: BaselineStore?,
    private val scoreTable: ScoreTable = ScoreTable.loadTable(),
    private val snapshotFactory: LintSnapshotFactory = LintSnapshotFactory(scoreTable, noiseRates),
    internal val clock: () -> Long = { System.currentTimeMillis() },
    private val rootPathSupplier: () -> java.nio.file.Path? = ::emptyPath,
    private val tracker: AnalysisTracker = AnalysisTracker.shared(),
    internal val goals: GoalStore? = null,
    private val reportCache: ReviewReportCache = ReviewReportCache(
        service,
        changes,
        fileSource,
        snapshotFactory,
    ),
) : ReviewHealth {

    // `buildScan()` runs during construction, so the controller gets a null scan whenever `scans`
    // is null.
    private val scanner = ScanController(buildScan(), rootPathSupplier)

    // Splits the analyzers by type. For example, [A, an IgnoredFile X, a BinaryFile Y] gives a
    // main set of [A] and a tree-wide set of [X, Y] that runs on the 10-minute
    // `partialScanInterval`.
    private fun buildScan(): HealthScan? {
        val store = scans ?: return null
        val partial = changes.analyzers.filter { it is IgnoredFile || it is BinaryFile }
        val acceptedOnly = changes.analyzers - partial.toSet()
        val main = AnalyzerSet(acceptedOnly)
        // With no ignored or binary analyzers, `HealthScan` gets no tree-wide set at all rather
        // than an empty one.
        val treeWide = if (partial.isEmpty()) null else partial

        // Ignored and binary files are kept out of the main change set and scanned in one of their own.
        return HealthScan(
            analysis = main,
            baseline = store,
            rules = { root -> scanContext(root) },
            tracker = tracker,
            clock = clock,
            treeWide = treeWide?.let { AnalyzerSet(it, partialScanInterval) },
        )
    }

    // Starts a Scan through the controller and returns the progress that `start()` reports.
    override fun getScanProgress(): ScanProgressResponse = scanner.start()

    override fun getScanProgressSnapshot(): ScanProgressResponse = scanner.progress

    // Cancels the running Scan and returns the progress that `cancel()` reports.
    override fun getScanProgressSummary(): ScanProgressResponse = scanner.cancel()

    // Returns null both when no folder is open and when `toRealPath` throws, for example because
    // the folder no longer exists. Resolving the real path makes a folder reached through a
    // symlink give the same key as its target.
    private fun resolveRoot(): String? = rootPathSupplier()?.let { runCatching { it.toRealPath().toString() }.getOrNull() }

    // Recomputed on every read, so each access touches the file system.
    internal val rootPath: String? get() = resolveRoot()

    // Builds the trend from Scans of the last 30 days. The anchor and the standing, however, are
    // computed over the whole trailing run of Scans that share the newest Scan's rules, even where
    // those Scans are older than the window.
    override suspend fun fetchScoreTrend(): ScoreTrendResponse = withContext(Dispatchers.IO) {
        val store = scans
        val root = resolveRoot()
        // The `!!` cannot fail here, because `takeIf` has already returned null when `root` is
        // null.
        val history = store?.takeIf { root != null }?.listScans(root!!) ?: emptyList()
        val cutoff = clock() - scanWindow.toMillis()
        // Scans lacking an average or hotspots score are dropped from the points, not sent as
        // gaps.
        val points = history.filter { it.at >= cutoff }.mapNotNull { it.toScanPoint() }

        val seed = history.lastOrNull()
        if (store == null || seed == null) {
            // With no store or no Scans yet, there is no anchor and no standing.
            return@withContext ScoreTrendResponse(points, null)
        }

        // Only the newest stretch of equal rule stamps is replayed. For stamps [a, b, b], the last
        // two Scans are used, since counts under other rules cannot be compared.
        val sameRules = history.takeLastWhile { it.rulesStamp == seed.rulesStamp }
        var anchor: Baseline.ScanRow = seed
        var baseline: Map<Baseline.Key, Int>? = null
        var newest: Map<Baseline.Key, Int> = emptyMap()

        // The anchor moves to each Scan that starts a new segment or lowers the baseline.
        for (scan in sameRules) {
            // This does one store read per Scan. After the loop, `newest` holds the counts of the
            // last Scan.
            val counts = store.loadCounts(scan.id)
            newest = counts
            val step = Baseline.compareCounts(baseline, counts)
            if (step.newSegment || step.lowered > 0) {
                anchor = scan
            }
            baseline = step.baseline
        }

        val settled = baseline ?: emptyMap()
        val over = Baseline.compareCounts(settled, newest).above
        // A key counts as cleared when its newest count is at or under its cap, and a key absent
        // now counts as zero. With a cap of 3, a count of 2 is cleared and a count of 5 is not.
        val cleared = settled.count { (key, cap) -> (newest[key] ?: 0) <= cap }
        val standing = BaselineStandingResponse(
            overCount = over.size,
            clearedSinceBaseline = cleared,
            over = over.map {
                AboveBaselineResponse(it.key.file, it.key.rule, it.baseline, it.now)
            },
        )
        // The anchor's point can be null if that Scan lacks an average or hotspots score.
        ScoreTrendResponse(points, anchor.toScanPoint(), standing)
    }

    // Converts a Scan row to a chart point, or returns null unless both the average and the
    // hotspots score are present.
    private fun Baseline.ScanRow.toScanPoint(): ScanPointResponse? {
        val weighted = average ?: return null
        val recent = hotspots ?: return null
        return ScanPointResponse(
            at = at,
            commit = commit,
            rulesStamp = rulesStamp,
            weightedAverage = weighted,
            weightedAverageByCn = recent,
            id = id,
        )
    }

    override suspend fun fetchNoiseRates(): List<NoiseRateResponse> = withContext(Dispatchers.IO) {
        NoiseRateTask(this@ReviewHealthService).collectNoiseRates()
    }

    // The store is checked before `loadScores`, so a build without Scans does no review work.
    // `loadScores` switches to IO itself, so it is called outside `withContext`.
    override suspend fun fetchBaselineAfter(repo: String, sha: String): BaselineAfterResponse {
        val store = scans ?: throw ApiException(
            "BASELINE_UNAVAILABLE",
            "Scans are not kept in this build.",
            501,
        )

        val review = loadScores(repo, sha)
        return withContext(Dispatchers.IO) {
            BaselineAfterTask(
                review = review,
                store = store,
            ).run()
        }
    }

    override suspend fun fetchCalibration(): CalibrationResponse = withContext(Dispatchers.IO) {
        CalibrationNote.readCalibration()
    }

    override suspend fun fetchStreak(): StreakResponse = withContext(Dispatchers.IO) {
        StreakTask(this@ReviewHealthService).run()
    }

    override suspend fun fetchGoals(): List<GoalResponse> = withContext(Dispatchers.IO) {
        loadGoals()
    }

    // The checks run in a fixed order: a missing store gives 501, a target out of range gives 400,
    // and no open folder gives 409. Only then is the goal saved, and the goal list is read back
    // fresh.
    override suspend fun queryGoals(request: GoalRequest): List<GoalResponse> {
        val store = goals ?: throw ApiException(
            "GOAL_UNAVAILABLE",
            "Goals are not kept in this build.",
            501,
        )

        // A goal is a review score, so its target must lie in 0..10.
        if (request.target !in scoreRange) {
            // The range is inclusive at both ends, so 10.0 is accepted and 10.5 is rejected.
            throw ApiException("GOAL_TARGET", "A target is a review score from 0 to 10.", 400)
        }

        // The real path of the open folder is used as the goal's repository key.
        val repo = withContext(Dispatchers.IO) { resolveRoot() }
            ?: throw ApiException(
                "GOAL_NO_FOLDER",
                "Open a folder to set a goal.",
                409,
            )

        withContext(Dispatchers.IO) {
            GoalSaveTask(
                goals = store,
                request = request,
                repo = repo,
                service = this@ReviewHealthService,
            ).run()
        }

        return fetchGoals()
    }

    // Scores a file as it is on disk, or returns null when no folder is open or the file cannot be
    // read. Every line counts as changed, so every finding in the file is scored. With `before =
    // null`, only the after score exists.
    internal suspend fun scoreFile(path: String): Double? {
        val root = rootPathSupplier() ?: return null
        val source = runCatching { Files.readAllLines(root.resolve(path)) }.getOrNull()
            ?: return null
        val verdicts = changes.analyze(
            AnalysisRequest(
                changedLines = listOf(wholeFile(path, source)),
                repoPath = root,
                fileSource = fileSource(root.toString()),
            ),
        )
        // The default `readLines` returns null, so no triage verdict can mark a finding here as
        // not real.
        val scores = scorerFor(root)
        val file = scoreInput(path, before = source, after = verdicts.on(path))
        return scores.score(before = null, after = file).after
    }

    override suspend fun fetchLeaderboard(): List<LeaderboardRowResponse> = withContext(Dispatchers.IO) {
        LeaderboardRowsTask(this@ReviewHealthService).collectRows()
    }

    // Fails with the same 503 as `loadScores` when either side's analysis failed.
    override suspend fun fetchFileScores(
        repo: String,
        sha: String,
    ): List<FileScoreResponse> = loadScores(repo, sha).files

    // The delta is built on the calling dispatcher; only the task runs on IO.
    override suspend fun fetchChangeScore(repo: String, sha: String): ChangeScoreResponse {
        val scored = loadScores(repo, sha)
        val request = scored.result.input
        val delta = DeltaReportBuilder.buildHealthDelta(
            baseName = request.baseSha,
            headName = request.headSha,
            result = scored.result,
            selections = changes.analyzers,
        )

        return withContext(Dispatchers.IO) {
            ChangeScoreTask(
                result = scored.result,
                scored = scored,
                delta = delta,
            ).run()
        }
    }

    private fun countCodeLines(path: String, lines: List<String>): Int? {
        if (lines.isEmpty()) return null
        val language = Language.detect(path) { lines.firstOrNull().orEmpty() } ?: return null
        return try {
            LineCounter.count(language, lines.joinToString("\n"))
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            null
        }
    }

    override suspend fun fetchRulesVersion(repo: String, sha: String): RulesVersionResponse {

        // Only the request is prepared; the reports are not run.
        val context = reportCache.buildReview(repo, sha)
        // The rules stamp comes from the summary of the prepared request alone.
        return RulesVersionResponse(context.summary.rulesStamp)
    }

    // Builds a scorer with settings for `root` at `commitSha`. Unless the caller passes
    // `readLines`, no finding is excused by triage.
    fun scorerFor(
        root: java.nio.file.Path,
        commitSha: String? = null,
        readLines: (String) -> List<String>? = { null },
    ): FileScorer = createScorer(root, settingsFor(root, commitSha), readLines)

    // The request carries no changed lines; it only locates the repository and commit that the
    // settings are read for.
    private fun settingsFor(root: java.nio.file.Path, commitSha: String?): LinterSettings = snapshotFactory.buildSnapshot(
        AnalysisRequest(
            changedLines = emptyList(),
            repoPath = root,
            fileSource = fileSource(root.toString()),
            headSha = commitSha,
        ),
        changes.analyzers,
    )

    // Overrides are read first and then passed into the snapshot, so the Scan's settings and rules
    // stamp reflect the folder's own overrides. Both requests use the working tree, not a commit.
    private fun scanContext(root: Path): HealthScan.ScanRules {
        val source = fileSource(root.toString())
        val overrides = RuleOverrides.read(
            AnalysisRequest(
                changedLines = emptyList(),
                repoPath = root,
                fileSource = source,
                headSha = "WORKTREE",
            ),
        )
        val settings = snapshotFactory.buildSnapshot(
            AnalysisRequest(
                changedLines = emptyList(),
                repoPath = root,
                fileSource = source,
                headSha = "WORKTREE",
                ruleOverrides = overrides,
            ),
            changes.analyzers,
        )
        // This scorer's `readLines` always returns null, so triage verdicts never excuse findings
        // during a Scan.
        return HealthScan.ScanRules(
            createScorer(root, settings) { null },
            settings.rulesStamp,
            source,
            "WORKTREE",
            overrides,
        )
    }

    internal fun createScorer(
        root: java.nio.file.Path,
        settings: LinterSettings,
        readLines: (String) -> List<String>?,
    ): FileScorer {
        // Verdicts and noise rates are kept under the folder's real path.
        val key = runCatching { root.toRealPath().toString() }.getOrDefault(root.toString())
        // A triage lookup needs the file's current lines. When `readLines` returns null or the
        // cache has no matching verdict, the finding is charged.
        return FileScorer(
            table = scoreTable,
            thresholds = settings::thresholdFor,
            // Every rule with a threshold has a severity; an unknown one has no points.
            severityOf = { settings.severityFor(it).orEmpty() },
            // A finding that triage has judged "not_real" is not charged.
            notReal = { finding ->
                readLines(finding.file)?.let { lines ->
                    verdictCache.lookup(key, lines, finding)?.verdict == "not_real"
                } ?: false
            },
            noise = noiseRates(key),
            fixOf = settings::fixFor,
        )
    }

    // Prepares and loads the review, then refuses to score if either side's analysis failed. For
    // base failures ["x"] and head failures ["y"], the message is "No scores: x; y." and the
    // status is 503.
    private suspend fun loadScores(
        repo: String,
        sha: String,
    ): ScoredChange {
        val request = reportCache.buildReview(repo, sha)
        val context = reportCache.loadReview(request)
        val incomplete = context.baseReport.failed + context.headReport.failed

        if (incomplete.isNotEmpty()) {
            throw ApiException(
                "SCORES_ANALYSIS_FAILED",
                "No scores: ${incomplete.joinToString("; ")}.",
                503,
            )
        }

        val input = context.input
        // This local `changes` is the list of changed files and shadows the `changes` analyzer set
        // for the rest of the method.
        val changes = input.files
        return withContext(Dispatchers.IO) {
            scoreChanges(input, changes, context)
        }
    }

    // Builds a scorer input from the old lines and the new findings. A file of unknown language
    // gets no language and no measures. If measuring fails, the measures are empty, while
    // cancellation is rethrown so the coroutine still stops.
    internal suspend fun scoreInput(
        path: String,
        before: List<String>,
        after: List<AnalyzerFinding>,
    ): FileScorer.Input {
        val language = Language.detect(path) { before.firstOrNull().orEmpty() }
            ?: return FileScorer.Input(
                        path = path,
                        language = null,
                        lines = before,
                        measures = emptyList(),
                        findings = after,
                    )

        val measures = try {
            // `runInterruptible` interrupts the measuring thread when the coroutine is cancelled.
            runInterruptible(Dispatchers.IO) { Metrics.measure(language, before.joinToString("\n")) }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            emptyList()
        }
        return FileScorer.Input(
            path = path,
            language = language,
            lines = before,
            measures = measures,
            findings = after,
        )
    }

    // Every line of the file counts as changed.
    private fun wholeFile(path: String, lines: List<String>): ChangedLines =
        ChangedLines(path, lines, (1..lines.size).toSet())

    // Copies a charge field for field, except `definedIn`, which is split into a path and a line
    // where possible.
    internal fun FileScorer.Charge.toChargeResponse(): ChargeResponse = ChargeResponse(
                family = family,
                rule = rule,
                title = title,
                line = line,
                points = points,
                definedIn = definedIn.toDefinedIn(),
                state = state,
                charged = charged,
                whyNot = whyNot,
                explanation = explanation,
                fix = fix,
                groups = groups,
                file = file,
            )

    /**
     * A charge names where its rule is defined as "path:line"; that is sent as a path and a
     * line. Any other text is sent as it is.
     */
    private fun String?.toDefinedIn(): Any? {
        // Null and "built-in" are passed through unchanged.
        if (this == null || this == "built-in") return this

        // For "rules/a.yml:12", the line is 12 and the path is "rules/a.yml". For "rules/a.yml:x",
        // the text is sent unchanged.
        val line = substringAfterLast(':').toIntOrNull()
        return if (line == null) {
            this
        } else DefinedInResponse(
            path = substringBeforeLast(':'),
            line = line,
        )
    }

    // Maps each file path, prefixed with `subdir`, to a pair: how many commits touched it in the
    // scan window, and how many distinct author emails made those commits. There is no entry for
    // untouched files, and the map is empty when no history can be opened.
    internal fun countChurn(
        root: Path,
        subdir: String,
    ): Map<String, Pair<Int, Int>> {
        // "src" and "src/" both give the prefix "src/", while an empty `subdir` adds nothing.
        val prefix = if (subdir.isEmpty()) "" else subdir.trimEnd('/') + "/"
        val history = GitHistoryReader.open(root, subdir) ?: return emptyMap()
        return history.use { git ->
            val window = git.log(
                fromMs = clock() - HealthScan.DEFAULT_WINDOW.toMillis(),
                current = git.head(),
            )

            val byFile = HashMap<String, MutableList<String>>()
            for (commit in window.commits) {

                // A file listed more than once in a commit counts once for it.
                val touched = commit.files.map { it.path }.distinct()
                for (path in touched) {
                    byFile.getOrPut(prefix + path) { mutableListOf() }.add(commit.email)
                }
            }

            // A file touched in three commits by two emails gives (3, 2).
            byFile.mapValues { (_, authors) -> authors.size to authors.toSet().size }
        }
    }

    override suspend fun createShare(
        repo: String,
        sha: String,
        nReviews: Int?,
        gateVerdict: String?,
    ): ReviewHealth.Share {
        // The verdict is checked before anything else, so a bad verdict is rejected for Scan
        // shares too.
        if (gateVerdict != null && gateVerdict !in verdicts) {
            throw ApiException("SHARE_VERDICT", "A gate verdict is better or debt.", 400)
        }

        // With neither a repository nor a commit, the latest Scan is shared.
        if (repo.isBlank() && sha.isBlank()) {
            val store = scans ?: throw ApiException(
                "SHARE_NO_SCAN",
                "Scans are not kept in this build.",
                501,
            )
            return shareFromScan(store)
        }

        // With a repository or a commit given, the share is built from that change's scores.
        return buildShare(repo, sha, nReviews, gateVerdict)
    }

    // Shares the newest Scan of the open folder. `scoreOf` fails with 409 when that Scan lacks
    // either score.
    private suspend fun shareFromScan(store: BaselineStore): ReviewHealth.Share = withContext(Dispatchers.IO) {
        val root = rootPathSupplier()
            ?: throw ApiException(
                "SHARE_NO_SCAN",
                "Open a folder to share its scores.",
                409,
            )

        val scans = store.listScans(root.toRealPath().toString())
        val scan = scans.lastOrNull()
            ?: throw ApiException(
                "SHARE_NO_SCAN",
                "Run a Scan first: a share carries the repository's two review scores.",
                409,
            )

        val (average, recent) = scan.scoreOf()

        // Counts are compared with the previous Scan under the same rules, if there is one.
        val previous = scans.dropLast(1).lastOrNull()?.takeIf { it.rulesStamp == scan.rulesStamp }
        val current = store.loadCounts(scan.id)
        // With no earlier Scan under the same rules, the seed is the current counts, so both
        // `fixed` and `introduced` come out as zero.
        val seed = previous?.let { store.loadCounts(it.id) } ?: current

        // Each key contributes only its drop or its rise. Seed {k: 5} against current {k: 3} gives
        // fixed 2 and introduced 0, and a key found only in the current counts adds its whole
        // count to `introduced`.
        val fixed = seed.entries.sumOf { (key, n) -> maxOf(n - (current[key] ?: 0), 0) }
        val introduced = current.entries.sumOf { (key, n) -> maxOf(n - (seed[key] ?: 0), 0) }

        ReviewHealth.Share(
            repository = resolveRepo(root, ""),
            commit = scan.commit,
            rules = scan.rulesStamp,
            average = average,
            hotspots = recent,
            fixed = fixed,
            introduced = introduced,
        )
    }

    // Shares a scored change. Uncommitted work is refused, because a share must name a real
    // commit.
    private suspend fun buildShare(
        repo: String,
        sha: String,
        nReviews: Int?,
        gateVerdict: String?,
    ): ReviewHealth.Share {
        val review = loadScores(repo, sha)
        val request = review.result.input
        if (request.headSha == "WORKTREE") {
            throw ApiException(
                "SHARE_NOT_COMMITTED",
                "Commit the change first: a share names the commit it scored.",
                409,
            )
        }

        val head = DeltaReportBuilder.buildHealthDelta(
            baseName = request.baseSha,
            headName = request.headSha,
            result = review.result,
            selections = changes.analyzers,
        )

        // Files without a score at the head are left out.
        val samples = review.files.mapNotNull {
            it.after?.let { score ->
                WeightedAverages.WeightedSample(
                    value = score,
                    lines = it.lines,
                    count = it.changes90,
                )
            }
        }

        // The line-weighted average is required, and when it is null the share fails with 409.
        val average = WeightedAverages.weightedAverageByLines(samples)
            ?: throw ApiException(
                "SHARE_NO_SCORE",
                "No file of this change has a score at its head; there is nothing to share.",
                409,
            )

        // When the count-weighted average is null, the hotspots score falls back to the
        // line-weighted average.
        val recent = WeightedAverages.weightedAverageByCount(samples) ?: average

        // The repository is named by its GitHub remote.
        val resolved = withContext(Dispatchers.IO) { resolveRepo(request.root, request.repository) }

        return ReviewHealth.Share(
            repository = resolved,
            commit = request.headSha,
            rules = review.rulesStamp,
            average = average,
            hotspots = recent,
            fixed = head.fixed + head.fixedByDeletion,
            introduced = head.introduced,
            pullRequest = nReviews,
            verdict = gateVerdict,
        )
    }

    // The average is checked first, so a Scan missing both scores reports the missing average.
    private fun Baseline.ScanRow.scoreOf(): Pair<Double, Double> = Pair(
            average ?: throw ApiException(
                "SHARE_NO_SCAN",
                "That Scan weighed no file; there is no score to share.",
                409,
            ),
            hotspots ?: throw ApiException(
                "SHARE_NO_SCAN",
                "That Scan found no change in 90 days; there are no hotspots to share.",
                409,
            ),
        )

    // Throws a 409 when the history cannot be opened or the parsed remote yields no slug.
    // `fallback` is passed on to `GitHistoryReader.open`.
    private fun resolveRepo(root: java.nio.file.Path, fallback: String): String {
        val repo = GitHistoryReader.open(root, fallback)?.use { history ->
            GitHubRepo.parse(history.remoteUrl())
        }
        repo?.slug?.let { return it }

        throw ApiException(
            code = "SHARE_NO_REMOTE",
            message = "This folder has no GitHub remote to name the repository by.",
            status = 409,
        )
    }

    companion object {

        /**
         * The window of Scans drawn as trend points.
         */
        private val scanWindow: Duration = Duration.ofDays(30)

        private val scoreRange = 0.0..10.0

        /**
         * The interval passed with the tree-wide analyzer set for ignored and binary files.
         */
        private val partialScanInterval: Duration = Duration.ofMinutes(10)

        /**
         * The gate verdicts that `createShare` accepts; the match is exact and case-sensitive.
         */
        private val verdicts: Set<String> = setOf(
            "better",
            "debt",
        )

        /**
         * The default folder supplier, which reports that no folder is open.
         */
        private fun emptyPath(): java.nio.file.Path? = null
    }

    // Adds up line counts and charged findings, splitting them into blockers and all other
    // severities; uncharged findings are ignored. After `addCharges(100, [charged blocker, charged
    // minor, uncharged minor])`, the counter holds 100 lines, 1 blocker and 1 other.
    internal class ScoreCounter {

        var lines = 0
            private set
        private var blockers = 0
        private var others = 0

        fun addCharges(lineCount: Int, charges: List<FileScorer.Charge>) {
            lines += lineCount
            charges.filter { it.charged }.forEach { charge ->
                if (charge.severity == "blocker") blockers += 1 else others += 1
            }
        }

        fun toScore(): Double? = ScoreCalculator.score(majorCount = blockers, minorCount = others, lines = lines)
    }

    // The result of `loadScores`: `files` are the responses sent out, and `result` carries the
    // request whose base and head shas the delta and share code read.
    internal class ScoredChange(
        val files: List<FileScoreResponse>,
        val rulesStamp: String,
        val result: ReviewReportCache.DeltaSnapshot,
        val scores: List<FileScorer.Score>,
    )
}
