/*
 * Models the results of comparing analyzer findings across base and head: a per-file delta with
 * totals, the findings of one side, and the test plan with the hunks no case reached.
 * HealthDeltaResponse nests FileDeltaResponse, which holds lists of DeltaFindingResponse.
 * StaticAnalysisResponse reuses the same finding type for a single side.
 */
package com.altatix.client.response

/** What the change fixed and introduced, file by file, by the analyzers that ran on both sides. */
data class HealthDeltaResponse(
    val baseName: String,
    val headName: String,
    val files: List<FileDeltaResponse>,
    val fixed: Int,
    val fixedByDeletion: Int,
    val introduced: Int,
    val ran: List<String>,
    val skipped: List<String>,
    val failed: List<DeltaFailureResponse>,
    val millis: Long,
    val notes: List<String>,
    val project: String?,
)

/**
 * Splits one file's findings three ways, into fixed, introduced and still there; elsewhere is only
 * a count, not a list.
 */
data class FileDeltaResponse(
    val file: String,
    val oldPath: String?,
    val status: String,
    val fixed: List<DeltaFindingResponse>,
    val introduced: List<DeltaFindingResponse>,
    val stillThere: List<DeltaFindingResponse>,
    val elsewhere: Int,
)

/**
 * One finding; title and severity may be null, while rule, file, line and message are always
 * present.
 */
data class DeltaFindingResponse(
    val analyzer: String,
    val rule: String,
    val title: String?,
    val file: String,
    val line: Int,
    val severity: String?,
    val message: String,
)

/** An analyzer that failed on one side ("base" or "head"), and why. */
data class DeltaFailureResponse(
    val side: String,
    val analyzer: String,
    val why: String,
)

/** The static analysis of one side of a change: the findings shown, how many were left out, and what ran. */
data class StaticAnalysisResponse(
    val baseRef: String,
    val headRef: String,
    val side: String,
    val findings: List<DeltaFindingResponse>,
    val notReal: Int,
    val quieted: Int,
    val ran: List<String>,
    val failed: List<String>,
    val notes: List<String>,
    val millis: Long,
)

/** The test plan of a run: its cases and the hunks no case exercised. */
data class QaPlanResponse(
    val cases: List<QaCaseResponse>,
    val notExercised: List<NotExercised> = emptyList(),
) {
    /**
     * One hunk that no case exercised, and why; hunk is a plain string, not a parsed range.
     */
    data class NotExercised(val hunk: String, val why: String)
}

/** A test case; `hunks` are the "path@start-end" keys it exercises. */
data class QaCaseResponse(
    val id: String,
    val title: String,
    val hunks: List<String> = emptyList(),
    val result: String? = null,
)

/**
 * Returns only the id of a requirement run.
 */
data class RequirementRunResponse(val id: String)
