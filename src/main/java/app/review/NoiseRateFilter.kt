/*
 * Splits static-analysis findings into those kept and those quieted, using per-folder noise rates
 * looked up through the injected function.
 */
package app.review

import com.altatix.codereview.health.NoiseRate
import com.altatix.codereview.health.NoiseState
import com.altatix.staticanalysis.AnalyzerFinding

/** Sets apart the findings of rules whose judged findings were mostly not real (NOT_CHARGED). */
class NoiseRateFilter(
    private val noiseRates: (String) -> Map<String, NoiseRate>,
) {
    /** (kept, quieted) for the folder [workspace]; rules are keyed "analyzer/rule". */
    fun split(workspace: String, findings: List<AnalyzerFinding>): Pair<List<AnalyzerFinding>, List<AnalyzerFinding>> {
        // The rates function runs on every split, so the map is fetched fresh each time.
        val rates = noiseRates(workspace)
        // A rule with no rate entry has a null state, which is not NOT_CHARGED, so its findings
        // are kept; the first list of the pair holds the kept findings.
        return findings.partition { rates["${it.analyzer}/${it.rule}"]?.state != NoiseState.NOT_CHARGED }
    }
}
