/*
 * Serves the static-analysis endpoints for a base..head range. The head and base sides both build
 * a review through the delta service's analyzer, run the change's analyzer set on a request
 * derived from that review, and split the findings into kept and quieted with the noise filter.
 * Only the head side sends kept findings that have no stored verdict to the model. Findings judged
 * NOT_REAL are dropped from the response but still counted. The health delta is passed straight to
 * HealthDeltaService, so the analysis endpoints and the delta share one analyzer object.
 */
package app.review

import com.altatix.client.response.HealthDeltaResponse
import com.altatix.client.response.StaticAnalysisResponse
import com.altatix.codereview.analysis.TriageVerdict
import com.altatix.staticanalysis.AnalyzerFinding
import dev.langchain4j.data.message.SystemMessage
import dev.langchain4j.data.message.UserMessage
import dev.langchain4j.model.chat.request.ChatRequest
import java.util.concurrent.CancellationException
import kotlin.math.max

/**
 * The static-analysis endpoints: the analyzers' findings on a change's lines (triaged by the model
 * when it is available, with noisy rules set apart), the base side they are compared with, and the
 * health delta, which [HealthDeltaService] computes and keeps.
 */
class StaticAnalysisService(
    private val context: ReviewService,
    private val changeSet: AnalyzerSet,
    private val aiClient: AiClient,
    private val workspace: Workspace,
    private val verdictCache: VerdictCache,
    private val rulesProvider: (String) -> RuleSet,
    private val tracker: AnalysisTracker,
    private val noiseFilter: NoiseRateFilter,
) : StaticAnalysisClient {

    /**
     * One delta service per instance. analyze borrows its analyzer, so reviews for both sides are
     * built the same way the delta builds them.
     */
    private val delta = HealthDeltaService(context, changeSet, rulesProvider, tracker)

    override suspend fun fetchStaticAnalysis(baseRef: String, headRef: String): StaticAnalysisResponse =
        analyze(baseRef, headRef, headSide = true)

    override suspend fun fetchBaselineAnalysis(baseRef: String, headRef: String): StaticAnalysisResponse =
        analyze(baseRef, headRef, headSide = false)

    override suspend fun fetchHealthDelta(baseRef: String, headRef: String): HealthDeltaResponse =
        delta.fetchHealthDelta(baseRef, headRef)

    /** Registers the health delta's caches and the report cache behind them. */
    fun registerCache(registry: CacheRegistry, config: CacheConfig?) = delta.registerCaches(registry, config)

    /**
     * The head side covers the lines the change touched; the base side is the whole base files, as
     * the health delta reads them.
     */
    private suspend fun analyze(baseRef: String, headRef: String, headSide: Boolean): StaticAnalysisResponse {
        val review = delta.analyzer.buildReview(baseRef, headRef)
        // The head request keeps only files with at least one touched head line. A file whose
        // headLines list is empty is left out of changedLines.
        val request = if (headSide) {
            review.headRequest.copy(
                changedLines = review.files.filter { it.headLines.isNotEmpty() }.map(ChangedLinesMapper::toChangedLines),
            )
        } else {
            review.baseRequest
        }
        val report = changeSet.analyze(request)
        // Noise rates and verdicts are kept under the folder's real path.
        val root = runCatching { review.root.toRealPath().toString() }.getOrDefault(review.root.toString())
        // Quieted findings never reach triage or the findings list. They only feed the count and
        // the note below.
        val (kept, quieted) = noiseFilter.split(root, report.findings)
        val notes = ArrayList(report.notes)
        // The base side is never triaged, so its verdict map is empty and every kept finding is
        // shown. The range text, such as "main..feature", goes into the prompt.
        val verdicts = if (headSide) triage(root, "$baseRef..$headRef", review, request, kept, notes) else emptyMap()
        // A finding with no verdict, or with any verdict other than NOT_REAL, stays. For example,
        // 10 kept findings with 3 judged NOT_REAL give 7 shown and notReal = 3.
        val shown = kept.filter { verdicts[it]?.verdict != TriageVerdict.NOT_REAL }
        if (quieted.isNotEmpty()) {
            // Each quieted rule is named once, as analyzer/rule, in sorted order.
            notes += "${quieted.size} findings of rules judged mostly not real are left out: " +
                quieted.map { "${it.analyzer}/${it.rule}" }.distinct().sorted().joinToString(", ")
        }
        // Shown findings are ordered by file and then by line. ran, failed and millis come from
        // the analyzer report unchanged.
        return StaticAnalysisResponse(
            baseRef = baseRef,
            headRef = headRef,
            side = if (headSide) "head" else "base",
            findings = shown.sortedWith(compareBy({ it.file }, { it.line })).map { with(DeltaReportBuilder) { it.toFindingResponse() } },
            notReal = kept.size - shown.size,
            quieted = quieted.size,
            ran = report.ran,
            failed = report.failed,
            notes = notes,
            millis = report.millis,
        )
    }

    /**
     * Asks the model about the findings that have no kept verdict for the same file text, keeps
     * each verdict it gives (which also records the rule's noise rate), and returns the verdicts of
     * all [findings] now known. Without the model, or when it fails, a note says so.
     */
    private suspend fun triage(
        root: String,
        range: String,
        review: ReviewReportCache.ReviewContext,
        request: AnalysisRequest,
        findings: List<AnalyzerFinding>,
        notes: MutableList<String>,
    ): Map<AnalyzerFinding, TriageVerdict> {
        // A file's head lines serve two purposes: they are the text the verdict cache is keyed on,
        // so a verdict only holds while those lines are unchanged, and they are the source the
        // prompt shows.
        val linesOf = review.files.associate { it.path to it.headLines }
        val changed = request.changedLines.associate { it.path to it.headLines }
        // This is run again after the model call, so verdicts stored during this call are included
        // in the returned map.
        fun known(f: AnalyzerFinding) = verdictCache.lookup(root, linesOf[f.file].orEmpty(), f)
        // At most MAX_TRIAGE unknown findings are sent, in report order. The rest stay unjudged
        // and shown this time, and they remain unknown for the next call.
        val ask = findings.filter { known(it) == null }.take(MAX_TRIAGE)
        if (ask.isNotEmpty()) {
            if (!aiClient.settings().available) {
                notes += "Triage: the model is off, so the findings are not judged."
            } else {
                try {
                    val requests = ask.mapIndexed { i, f ->
                        VerdictPrompter.FindingRequest("F${i + 1}", f, max(1, f.line - WINDOW), f.line + WINDOW)
                    }
                    // A file missing from either map gives the prompt an empty line list instead
                    // of failing.
                    val prompt = VerdictPrompter.buildPrompt(range, requests, { linesOf[it].orEmpty() }, { changed[it].orEmpty() })
                    val response = aiClient.chat(
                        "static-triage",
                        ChatRequest.builder()
                            .messages(SystemMessage.from(VerdictPrompter.systemPrompt), UserMessage.from(prompt))
                            .build(),
                    )
                    // The model name comes from the response, or from the configured settings when
                    // the response has none.
                    val parsed = VerdictPrompter.parseVerdicts(
                        response.aiMessage()?.text().orEmpty(),
                        requests,
                        response.modelName() ?: aiClient.settings().model,
                    )
                    for (r in requests) {
                        // A request with no parsed verdict stores nothing, so its finding stays
                        // unknown and is shown.
                        parsed.verdictsById[r.id]?.let { verdictCache.store(root, linesOf[r.finding.file].orEmpty(), r.finding, it) }
                    }
                    parsed.problems.forEach { notes += "Triage: $it." }
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    notes += "Triage did not run: ${e.message ?: e::class.java.simpleName}."
                }
            }
        }
        // Findings with no stored verdict are simply absent from the map.
        return findings.mapNotNull { f -> known(f)?.let { f to it } }.toMap()
    }

    private companion object {
        /** At most this many findings go to the model in one request. */
        const val MAX_TRIAGE = 40

        /** Lines shown on each side of a finding's line. */
        const val WINDOW = 6
    }
}
