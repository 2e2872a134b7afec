package app.review

import kotlin.math.abs

/** Review speed: time to merge and time to first review, each with a change kicker. */
object SpeedInsight : SectionSource {
    private val metricLabels = listOf("timeToMerge" to "Time to merge", "firstReview" to "Time to first review")

    override fun listSections(index: WeekIndex): List<RetroPatternBuilder> =
        metricLabels.mapNotNull { (key, label) -> speedFinding(index, key, label) }

    /**
     * One metric's headline: the latest median, a change kicker off the previous
     * value when the change is 25% or more, and a trend line.
     */
    private fun speedFinding(index: WeekIndex, key: String, label: String): RetroPatternBuilder? {
        // A metric with no tile or no weekly values yields no finding and is dropped.
        val tile = index.tilesById[key] ?: return null
        val values = tile.weeks
        val last = values.lastOrNull() ?: return null
        // Null when the tile has a single value; the neutral finding then omits the comparison.
        val prev = values.getOrNull(values.size - 2)
        val trend = RetroChart("trend", values, index.windowStarts(values.size), "hours")
        // A change is only computed against a positive previous value.
        val change = prev?.takeIf { it > 0.0 }?.let { (last - it) / it }

        // The kicker fires at 25% either way, e.g. 10h before and 7h now gives -0.3, "got faster".
        if (change != null && abs(change) >= 0.25) {
            val faster = change < 0
            return RetroPatternBuilder(
                sectionId = "speed",
                sentiment = if (faster) "good" else "bad",
                headline = "$label ${if (faster) "got faster" else "got slower"}",
                writeUp = "Median ${RetroAnalyzer.formatDuration(last)}, against ${RetroAnalyzer.formatDuration(prev)} in the ${index.response.days} days before (${RetroAnalyzer.formatDelta(change)}).",
                chart = trend,
            )
        }

        val title = "$label: ${RetroAnalyzer.formatDuration(last)}"
        val against = prev?.let { ", ${RetroAnalyzer.formatDuration(it)} the window before" } ?: ""
        return RetroPatternBuilder(
            sectionId = "speed",
            sentiment = "neutral",
            headline = title,
            writeUp = "The median over the window$against.",
            chart = trend,
        )
    }
}
