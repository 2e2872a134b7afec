/*
 * Carries judged and not-real counts, an optional rate and a NoiseState.
 */
package com.altatix.codereview.health

data class NoiseRate(val judged: Int, val notReal: Int, val rate: Double?, val state: NoiseState)
