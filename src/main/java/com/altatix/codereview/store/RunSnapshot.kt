package com.altatix.codereview.store

import com.altatix.client.response.DeltaFindingResponse
import com.altatix.client.response.QaCaseResponse
import com.altatix.client.response.RequirementRunResponse

/**
 * Saved copy of a run's results: findings, cases and requirements.
 */
data class RunSnapshot(
    val id: String,
    val workspace: String,
    val range: String,
    val headSha: String,
    val savedAt: Long,
    val findings: List<DeltaFindingResponse>,
    val cases: List<QaCaseResponse>,
    val requirements: List<RequirementRunResponse>,
)
