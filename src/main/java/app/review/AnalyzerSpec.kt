/*
 * Declares one analyzer: an id and a name, the options that change its result for a request, and a
 * blocking analyze that AnalyzerSet runs on the IO pool.
 */
package app.review

import com.altatix.staticanalysis.AnalyzerFinding

/** One static analyzer of a [AnalyzerSet]. */
interface AnalyzerSpec {
    val id: String
    val name: String

    /** What changes this analyzer's answer for [request] besides the files; part of the rules stamp. */
    fun optionsFor(request: AnalysisRequest): Any

    /** Findings on the request's files, on their changed lines (file-wide findings on line 1). */
    fun analyze(request: AnalysisRequest): List<AnalyzerFinding>
}
