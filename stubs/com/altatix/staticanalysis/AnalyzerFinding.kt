// Stand-in for the maker's static-analysis module (com.altatix.staticanalysis): one finding of one
// analyzer on one line of a file ([side] "head" or "base"; [line] 1-based).
package com.altatix.staticanalysis

data class AnalyzerFinding(
    val analyzer: String,
    val rule: String,
    val title: String,
    val file: String,
    val line: Int,
    val message: String,
    val severity: String?,
    val side: String = "head",
)
