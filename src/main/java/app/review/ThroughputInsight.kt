/*
 * Builds one throughput section from the "merged" tile's weekly values by comparing the last value
 * with the one before it. It returns no section when the tile is missing, holds fewer than two
 * values, or the previous value is not positive.
 */
package app.review

import kotlin.math.abs
import kotlin.math.roundToInt

/** Throughput relative to the window before: more or less read as a signal only at 25%. */
object ThroughputInsight : SectionSource {
    override fun listSections(index: WeekIndex): List<RetroPatternBuilder> {
        val weeks = index.tilesById["merged"]?.weeks ?: return emptyList()
        val last = weeks.lastOrNull() ?: return emptyList()
        val prev = weeks.getOrNull(weeks.size - 2) ?: return emptyList()
        // This guard comes before the division below, so prev is never zero there.
        if (prev <= 0.0) return emptyList()
        val days = index.response.days
        // Example: prev 8 and last 10 give 0.25, a "good" section; last 7 gives -0.125, which
        // falls under the 25% threshold and gives the neutral "Steady throughput".
        val change = (last - prev) / prev
        // No unit is passed here, so the chart shows plain counts.
        val trend = RetroChart("trend", weeks, index.windowStarts(weeks.size))
        return if (abs(change) >= 0.25) {
            val more = change > 0
            listOf(
                RetroPatternBuilder(
                    sectionId = "throughput",
                    sentiment = if (more) "good" else "bad",
                    headline = if (more) "More merged than the window before" else "Less merged than the window before",
                    writeUp = "${last.roundToInt()} merged, against ${prev.roundToInt()} in the $days days before (${RetroAnalyzer.formatDelta(change)}).",
                    chart = trend,
                ),
            )
        } else {
            listOf(
                RetroPatternBuilder(
                    sectionId = "throughput",
                    sentiment = "neutral",
                    headline = "Steady throughput",
                    writeUp = "${last.roundToInt()} merged, against ${prev.roundToInt()} in the $days days before.",
                    chart = trend,
                ),
            )
        }
    }
}
