/*
 * Scans every file on a repository's default branch, scores each one and saves per-file rule
 * charge counts and two weighted averages as a baseline scan. scan runs runScan on the IO
 * dispatcher inside a tracker job, ending the job as complete, cancelled or failed. runScan first
 * reads a Snapshot from Git: the head commit, file texts and recent commit counts per file. It
 * then runs the optional tree-wide analysis once and analyzes the files in chunks, joining both
 * sets of findings before scoring each file. Every error is thrown before saveScan, so a scan that
 * stops saves nothing.
 */
package com.altatix.codereview.health

import app.review.AnalysisRequest
import app.review.AnalysisTracker
import app.review.BaselineStore
import app.review.ChangedLines
import app.review.AnalyzerSet
import app.review.DiffPacker
import app.review.ErrorMessages
import app.review.RuleSet
import app.review.GitHistoryReader
import app.review.HttpError
import app.review.WeightedAverages
import com.altatix.linter.metric.Metrics
import com.altatix.notification.Link
import com.altatix.notification.Work
import com.altatix.sourceparser.Language
import com.altatix.staticanalysis.AnalysisReport
import java.nio.file.Path
import java.time.Duration
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

/**
 * Scores every file on the default branch of a repository and saves
 * the result as a scan in the baseline.
 */
class HealthScan(
    private val analysis: AnalyzerSet,
    private val baseline: BaselineStore,
    private val rules: (Path) -> ScanRules,
    private val tracker: AnalysisTracker = AnalysisTracker.default(),
    private val clock: () -> Long = { System.currentTimeMillis() },
    private val window: Duration = DEFAULT_WINDOW,
    private val chunk: Int = 200,
    private val maxFiles: Int = 20000,
    private val treeWide: AnalyzerSet? = null,
    private val measure: (Language, String) -> List<Metrics.Measure> =
        Metrics::forSource,
) {
    // Result of a scan; files counts every file whose text was read, whether or not it got a
    // score, and merge is whatever saveScan returned.
    data class Outcome(
        val commit: String,
        val rulesStamp: String,
        val average: Double?,
        val hotspots: Double?,
        val files: Int,
        val merge: Baseline.Merge,
    )

    /** The scorer and analysis settings that apply to one repository. */
    class ScanRules(
        val scorer: FileScorer,
        val rulesStamp: String,
        val policy: RuleSet,
        val branch: String?,
        val overrides: Map<String, String>,
    )

    /** Scans the repository at [path], reporting progress as (files done, total). */
    suspend fun scan(path: Path, progress: (Int, Int) -> Unit): Outcome =
        withContext(Dispatchers.IO) {
            /**
             * The project is the path as the caller gave it, before runScan resolves it.
             */
            val work =
                Work(
                    kind = "review-scan",
                    label = "Code scan",
                    project = path.toString(),
                    ref = Link.of(),
                )
            /**
             * The job begins before any Git read, so every error from runScan is recorded against
             * it.
             */
            val job = tracker.begin(work)
            try {
                val outcome = runScan(path, progress)
                val average = outcome.average?.toString() ?: "none"
                val hotspots = outcome.hotspots?.toString() ?: "none"
                job.complete(
                    "${outcome.files} files scanned. Average review score " +
                        "$average, hotspots $hotspots.",
                )
                outcome
            } catch (e: CancellationException) {
                // Cancellation and interruption mark the job cancelled rather than failed, and are
                // rethrown so the coroutine still ends as cancelled.
                job.cancel()
                throw e
            } catch (e: InterruptedException) {
                job.cancel()
                throw e
            } catch (e: Throwable) {
                // Other errors give the job a readable message, then are rethrown so the caller
                // still sees the exception.
                job.fail(ErrorMessages.messageOf(e, "The scan failed."))
                throw e
            }
        }

    private suspend fun runScan(repo: Path, progress: (Int, Int) -> Unit): Outcome {
        // toRealPath throws when the folder does not exist, and that case is reported the same way
        // as a repository without a branch.
        val path = runCatching { repo.toRealPath() }.getOrNull() ?: throw noBranchError()
        // Every Git read happens inside use, so the reader is closed once the snapshot is built; a
        // null reader also ends in the no-branch error.
        val snapshot =
            GitHistoryReader.open(path)?.use { reader ->
                val branch = reader.defaultBranch() ?: throw noBranchError()
                val revision = reader.revisionOf(branch) ?: throw noBranchError()
                val head = revision.sha ?: throw noBranchError()
                // The size limit is checked on the filtered list before any file text is read.
                val files = reader.filesOf(revision).filterNot { DiffPacker.isExcluded(it) }
                if (files.size > maxFiles) throw tooLargeError(files.size)
                // Files whose text comes back null are dropped. In counts, distinct makes each
                // commit count a path once, so a file touched by 3 commits in the window gets 3.
                Snapshot(
                    commit = head,
                    files =
                        files.mapNotNull { file ->
                            reader.textOf(revision, file)?.let { FileLines(file, it.lines()) }
                        },
                    // Number of recent commits that touched each file.
                    counts =
                        reader
                            .log(clock() - window.toMillis(), branch)
                            .commits
                            .flatMap { commit -> commit.files.map { it.path }.distinct() }
                            .groupingBy { it }
                            .eachCount(),
                )
            } ?: throw noBranchError()

        val commit = snapshot.commit
        val files = snapshot.files
        val churn = snapshot.counts
        val current = rules(path)
        val scoring = current.scorer
        val stamp = current.rulesStamp
        // Binds repository, rules and commit so each request only differs by its files.
        fun request(files: List<FileLines>) = requestFor(path, current, commit, files)

        // Tree-wide findings are computed once and added to each file's own findings.
        val tree = treeWide?.analyze(request(files))?.also(::checkAnalysis)?.findings.orEmpty()
        // Grouped once, so each file in the chunk loop needs only a map lookup.
        val treeByFile = tree.groupBy { it.file }

        // Both accumulate across all chunks. run counts charges per file and rule, so two charges
        // of one rule on one file give 2.
        val weighted = ArrayList<WeightedAverages.WeightedSample>()
        val run = HashMap<Baseline.Key, Int>()
        var counted = 0
        for (chunkFiles in files.chunked(chunk)) {
            // Checked before each chunk, so a cancel stops the scan between chunks and nothing is
            // saved.
            coroutineContext.ensureActive()
            val report = analysis.analyze(request(chunkFiles))
            checkAnalysis(report)
            val byFile = report.findings.groupBy { it.file }
            for (file in chunkFiles) {
                val language = Language.detect(file.path) { firstLineOf(file) }
                // A file whose language is not detected gets no measures and no score, but its
                // charges still count into the baseline.
                val measures = language?.let { measure(file.path, it, file.lines) }.orEmpty()
                // Chunk findings come first, followed by any tree-wide findings for the same path.
                val findings = byFile[file.path].orEmpty() + treeByFile[file.path].orEmpty()
                val score =
                    scoring.score(
                        null,
                        FileScorer.Input(file.path, language, file.lines, measures, findings),
                    )
                // Only files with a score weigh in the averages.
                score.after?.let {
                    // The sample carries the score, the line count and the churn, which is 0 for a
                    // file no commit in the window touched.
                    weighted += WeightedAverages.WeightedSample(it, file.lines.size, churn[file.path] ?: 0)
                }
                for (charge in score.charges) {
                    val key = Baseline.Key(file.path, charge.rule)
                    run.merge(key, 1, Int::plus)
                }
            }
            counted += chunkFiles.size
            // Progress is reported once per chunk: 450 files with chunk 200 give 200, 400, then
            // 450.
            progress(counted, files.size)
        }
        // A final check, so a cancel after the last chunk still saves nothing.
        coroutineContext.ensureActive()
        // Both values come from the same samples, weighted by lines or by commit count in
        // WeightedAverages.
        val average = WeightedAverages.weightedAverageByLines(weighted)
        val hotspots = WeightedAverages.weightedAverageByCount(weighted)
        val merge =
            baseline.saveScan(
                Baseline.Scan(
                    workspace = path.toString(),
                    commit = commit,
                    rulesStamp = stamp,
                    average = average,
                    hotspots = hotspots,
                    counts = run,
                    at = clock(),
                ),
            )
        // files.size includes files that got no score.
        return Outcome(commit, stamp, average, hotspots, files.size, merge)
    }

    // 409 means the repository itself blocks the scan; nothing was analyzed yet.
    private fun tooLargeError(count: Int) =
        HttpError(
            code = "SCAN_TOO_LARGE",
            message =
                "The scan stopped and kept nothing: the default branch has $count files, more " +
                    "than the $maxFiles a Scan reads, and a Scan of part of them would lower " +
                    "the baseline for the rest.",
            status = 409,
        )

    /** Stops the scan when any analyzer failed. */
    private fun checkAnalysis(report: AnalysisReport) {
        // Returns quietly when every analyzer succeeded; otherwise all failure entries are joined
        // with "; " into one 503 error.
        if (report.failed.isEmpty()) return
        throw HttpError(
            code = "SCAN_ANALYSIS_FAILED",
            message = "The scan stopped and kept nothing: ${report.failed.joinToString("; ")}.",
            status = 503,
        )
    }

    /** Measures one file; a file that cannot be measured stops the scan. */
    private fun measure(path: String, language: Language, lines: List<String>): List<Metrics.Measure> =
        try {
            // The lines are rejoined with "\n", so a file that used "\r\n" is measured with "\n"
            // endings.
            measure.invoke(language, lines.joinToString("\n"))
        } catch (e: CancellationException) {
            // Rethrown untouched, so a cancel is never reported as a measuring failure.
            throw e
        } catch (e: Exception) {
            // Any other exception becomes a 503 that names the file, the language id and the
            // exception message, or its class name when the message is null.
            throw HttpError(
                code = "SCAN_METRICS_FAILED",
                message =
                    "The scan stopped and kept nothing: $path could not be measured as " +
                        "${language.id} (${e.message ?: e::class.simpleName}).",
                status = 503,
            )
        }

    // Used for a missing folder, missing repository, missing branch, revision or head sha.
    private fun noBranchError() =
        HttpError(
            code = "SCAN_NO_BRANCH",
            message = "This folder has no branch to scan: open a Git repository with at least one commit.",
            status = 409,
        )

    // Every line of every file is listed as changed, so the analyzers treat the whole file as new:
    // a 3-line file gives {1, 2, 3} and an empty file gives an empty set.
    private fun requestFor(
        path: Path,
        current: ScanRules,
        commit: String,
        files: List<FileLines>,
    ) = AnalysisRequest(
        changedLines = files.map { ChangedLines(it.path, it.lines, (1..it.lines.size).toSet()) },
        repoPath = path,
        fileSource = current.policy,
        headSha = commit,
        branch = current.branch,
        ruleOverrides = current.overrides,
    )

    /** Only for language detection. */
    private fun firstLineOf(file: FileLines): String = file.lines.firstOrNull().orEmpty()

    companion object {
        // Commits older than 90 days before the clock reading do not count toward churn.
        val DEFAULT_WINDOW: Duration = Duration.ofDays(90)
    }

    // The commit, the file contents and the churn read from one revision.
    private class Snapshot(
        val commit: String,
        val files: List<FileLines>,
        val counts: Map<String, Int>,
    )

    // A file path paired with its text split into lines; every later step reads the file from
    // here.
    private class FileLines(
        val path: String,
        val lines: List<String>,
    )
}
