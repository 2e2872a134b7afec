package app.review

/**
 * Weighted means of each sample's value, weighted either by its line count
 * or by its finding count.  Null when the total weight is zero.
 */
object WeightedAverages {
    /** A row the averages are taken over: the value averaged and the two counts that can weight it. */
    class WeightedSample(
        val value: Double,
        val lines: Int,
        val count: Int,
    )

    /** The mean weighted by each sample's line count. */
    fun weightedAverageByLines(samples: List<WeightedSample>): Double? = weightedAverage(samples) { it.lines }

    /** The mean weighted by each sample's finding count. */
    fun weightedAverageByCount(samples: List<WeightedSample>): Double? = weightedAverage(samples) { it.count }

    private fun weightedAverage(
        samples: List<WeightedSample>,
        weightOf: (WeightedSample) -> Int,
    ): Double? {
        // Summed as Long so large counts cannot overflow Int. An empty list sums to zero and
        // yields null.
        val totalWeight = samples.sumOf { weightOf(it).toLong() }
        if (totalWeight == 0L) return null
        // For example, values 2.0 over 10 lines and 4.0 over 30 lines give (20 + 120) / 40 = 3.5.
        return samples.sumOf { it.value * weightOf(it) } / totalWeight
    }
}
