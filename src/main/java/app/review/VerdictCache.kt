package app.review

import com.altatix.codereview.analysis.TriageVerdict
import com.altatix.staticanalysis.AnalyzerFinding
import java.security.MessageDigest
import java.util.Collections
import java.util.LinkedHashMap

/**
 * Verdicts for the findings tier, bounded and least-recently-used out.
 *
 * Every stored verdict other than `unsure` is also reported to [noiseRates],
 * keyed by a digest of the cache key, as a real-or-not observation about the
 * finding's rule.
 */
class VerdictCache(
    private val maxEntries: Int = 4000,
    private val noiseRates: NoiseRateStore? = null,
) {
    /**
     * The wrapper locks get as well as put: in access order a get moves the entry, so reads change
     * the map too.
     */
    private val cache =
        Collections.synchronizedMap(
            object : LinkedHashMap<String, TriageVerdict>(64, 0.75f, true) {
                override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, TriageVerdict>) =
                    size > maxEntries
            },
        )

    /** The key holds the workspace, the head lines' hash, and the finding's file, rule, side and line. */
    private fun cacheKey(workspace: String, headLines: List<String>, finding: AnalyzerFinding): String =
        "$workspace|${finding.file}|${headLines.hashCode()}|" +
            "${finding.analyzer}/${finding.rule}|${finding.side}:${finding.line}"

    fun lookup(
        workspace: String,
        headLines: List<String>,
        finding: AnalyzerFinding,
    ): TriageVerdict? = cache[cacheKey(workspace, headLines, finding)]

    fun store(
        workspace: String,
        headLines: List<String>,
        finding: AnalyzerFinding,
        verdict: TriageVerdict,
    ) {
        val key = cacheKey(workspace, headLines, finding)
        cache[key] = verdict
        // unsure says nothing about whether the rule was right, so only real (a finding) and
        // not_real (noise) are reported.
        if (verdict.verdict != "unsure") {
            noiseRates?.recordNoise(
                sha1Hex(key),
                workspace,
                "${finding.analyzer}/${finding.rule}",
                verdict.verdict == "real",
                System.currentTimeMillis(),
            )
        }
    }

    /**
     * toHexString on ByteArray is still experimental in the standard library.
     */
    @OptIn(ExperimentalStdlibApi::class)
    private fun sha1Hex(text: String): String =
        MessageDigest.getInstance("SHA-1").digest(text.toByteArray(Charsets.UTF_8)).toHexString()
}
