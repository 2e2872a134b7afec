/*
 * Holds four read-only lists of analyzer findings, compared and copied as a single data-class
 * value.
 */
package com.altatix.codereview.analysis.delta

import com.altatix.staticanalysis.AnalyzerFinding

data class FilePairDelta(
    val fixed: List<AnalyzerFinding>,
    val introduced: List<AnalyzerFinding>,
    val stillThere: List<AnalyzerFinding>,
    val elsewhere: List<AnalyzerFinding>,
)
