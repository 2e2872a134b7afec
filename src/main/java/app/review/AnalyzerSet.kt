/*
 * Runs a list of analyzers one after another over a request and merges their findings, failures
 * and names into one AnalysisReport. It can optionally reuse the last report. start hands the work
 * to AnalysisJob, which calls analyze in the background.
 */
package app.review

import com.altatix.staticanalysis.AnalysisReport
import com.altatix.staticanalysis.AnalyzerFinding
import com.altatix.staticanalysis.pattern.PatternRule
import java.time.Duration
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible

/**
 * A set of static analyzers run together over one [AnalysisRequest]. With an [interval], a report
 * for the same request is reused until the interval has passed.
 */
class AnalyzerSet(
    val analyzers: List<AnalyzerSpec>,
    private val interval: Duration? = null,
) {
    /**
     * The single kept report, with its key and the time the run started; a request with a
     * different key replaces it.
     */
    private var last: Pair<Any, Pair<Long, AnalysisReport>>? = null

    fun getLinters(): List<AnalyzerSpec> = analyzers

    fun source(): List<AnalyzerSpec> = analyzers

    fun enabled(): List<AnalyzerSpec> = analyzers

    /** The built-in style rules the pattern analyzers check. */
    fun styleRules(): List<PatternRule> = analyzers.filterIsInstance<BuiltInAnalyzers.Patterns>().flatMap { it.rules }

    /** Starts the analysis in the background. */
    fun start(request: AnalysisRequest): AnalysisJob = AnalysisJob.start(this, request)

    /** Runs every analyzer; one that throws is listed as failed ("name: reason") and the rest still run. */
    suspend fun analyze(request: AnalysisRequest): AnalysisReport {
        val now = System.currentTimeMillis()
        // The same folder, revision, rule source and file texts make the same request.
        val key = listOf(request.repoPath, request.headSha, request.fileSource, request.changedLines.map { it.path to it.source.hashCode() })
        if (interval != null) {
            // Reused only for an equal key started less than the interval ago. With a 60 s
            // interval, a repeat after 30 s returns the kept report, including its original
            // elapsed time.
            last?.let { (kept, at) -> if (kept == key && now - at.first < interval.toMillis()) return at.second }
        }
        val findings = ArrayList<AnalyzerFinding>()
        val failed = ArrayList<String>()
        val ran = ArrayList<String>()
        for (spec in analyzers) {
            try {
                // runInterruptible on the IO pool lets a cancelled analysis interrupt an analyzer
                // that blocks.
                findings += runInterruptible(Dispatchers.IO) { spec.analyze(request) }
                ran += spec.name
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                failed += "${spec.name}: ${e.message ?: e::class.java.simpleName}"
            }
        }
        val report = AnalysisReport(findings, failed, emptyList(), ran, System.currentTimeMillis() - now)
        // Kept even when some analyzers failed, so the failures are reused for the interval as
        // well.
        if (interval != null) last = key to (now to report)
        return report
    }
}
