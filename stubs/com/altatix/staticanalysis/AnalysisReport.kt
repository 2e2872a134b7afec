// Stand-in for the maker's static-analysis module (com.altatix.staticanalysis): what one analysis
// run gives: its findings, the analyzers that failed ("name: reason"), notes on what was not
// checked, the analyzers that ran and the time taken.
package com.altatix.staticanalysis

data class AnalysisReport(
    val findings: List<AnalyzerFinding> = emptyList(),
    val failed: List<String> = emptyList(),
    val notes: List<String> = emptyList(),
    val ran: List<String> = emptyList(),
    val millis: Long = 0L,
) {
    /** The findings on one file. */
    fun on(path: String): List<AnalyzerFinding> = findings.filter { it.file == path }
}
