// Stands in for the maker's com.altatix.ai module (no registry serves it): one model call's use,
// as the review logs and counters record it.
package com.altatix.ai

/** One model call: what it was for, the model, how long it took and the tokens it used. */
data class ModelUse(
    val purpose: String,
    val model: String,
    val millis: Long,
    val inputTokens: Long,
    val outputTokens: Long,
)
