package app.review

import com.altatix.client.response.NoiseRateResponse

/**
 * Per-rule noise rate report ([collectNoiseRates]): one row per rule key of the
 * noise rates for the project root, sorted by key, with the judged count, the
 * not-real count, the rate and the lowercased state.
 */
class NoiseRateTask(
    private val service: ReviewHealthService,
) {
    /**
     * Without a project root there is nothing to report, so the list is empty.
     */
    suspend fun collectNoiseRates(): List<NoiseRateResponse> {
        val root = service.rootPath ?: return emptyList()
        val rates = service.noiseRates(root)
        // Sorting by key keeps row order independent of the map's iteration order.
        return rates.entries
            .sortedWith(NoiseRateKeyOrder())
            .map { (key, rate) ->
                NoiseRateResponse(
                    key = key,
                    judged = rate.judged,
                    notReal = rate.notReal,
                    rate = rate.rate,
                    state = rate.state.name.lowercase(),
                )
            }
    }
}
