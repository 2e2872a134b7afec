package app.review

/**
 * Length of the trend behind the newest of an ordered series of same-rule
 * measurements.
 *
 * A step where the value does not fall and the limit does not drop makes the
 * run one longer. A step where the value falls or the limit drops ends the run
 * at zero. The first sample, or one whose label differs from the one before,
 * starts a run of one.
 */
internal object RunLengthCounter {
    internal class Sample(val value: Double, val limit: Double?, val label: String)

    /** Over one rule's measurements in review order, oldest first. */
    fun countTrend(samples: List<Sample>): Int {
        /**
         * An empty list gives 0. For values 1, 2, 2, 1, 3 under one label the lengths are 1, 2, 3,
         * 0, 1, so the result is 1.
         */
        var trendLength = 0
        for ((index, sample) in samples.withIndex()) {
            val previous = samples.getOrNull(index - 1)
            trendLength =
                if (previous == null || previous.label != sample.label) {
                    // The point itself is a trend of one.
                    1
                } else if (sample.value >= previous.value && !isDropped(previous.limit, sample.limit)) {
                    trendLength + 1
                } else {
                    // After a reset to zero, the next non-falling step counts 1.
                    0
                }
        }
        return trendLength
    }

    // A missing limit on either side never counts as a drop.
    private fun isDropped(previous: Double?, latest: Double?) =
        previous != null && latest != null && latest < previous
}
