package app.review

import com.altatix.codereview.health.NoiseRate
import com.altatix.codereview.health.NoiseState

/**
 * Rates the share of noise among a scan's findings.  Below ten findings
 * the counts are kept but no rate is given and the state stays OK.
 */
object NoiseRateCalculator {
    fun rateNoise(
        total: Int,
        noise: Int,
    ): NoiseRate =
        when {
            total < 10 -> NoiseRate(total, noise, null, NoiseState.OK)
            // Integer comparison: above 25% is NOT_CHARGED, 10% to 25% inclusive is PROBATION. For
            // example, 3 of 30 is exactly 10%, so PROBATION.
            noise * 100 > total * 25 -> NoiseRate(total, noise, noise.toDouble() / total, NoiseState.NOT_CHARGED)
            noise * 100 >= total * 10 -> NoiseRate(total, noise, noise.toDouble() / total, NoiseState.PROBATION)
            else -> NoiseRate(total, noise, noise.toDouble() / total, NoiseState.OK)
        }
}
