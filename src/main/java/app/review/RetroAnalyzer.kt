package app.review

import com.altatix.client.response.github.GitHubWeekResponse
import com.altatix.client.response.github.RetroPattern
import kotlin.math.abs
import kotlin.math.roundToInt

/**
 * Derives the retro patterns from a week's data and formats the numbers they show.
 */
object RetroAnalyzer {

    /** Analyzers, in the order their patterns are listed. */
    private val analyzers: List<SectionSource> = listOf(
        ThroughputInsight,
        ReviewMetrics,
        PullSizeFindings,
        SpeedInsight,
        AttentionInsight,
        WeekInsights,
        ScopeMetrics,
    )

    /** Patterns for a week, in analyzer order, with ids T1, T2, … */
    fun analyze(response: GitHubWeekResponse): List<RetroPattern> {
        val index = WeekIndex(response)
        // Ids run across the flattened list, so two patterns from the first analyzer become T1 and
        // T2 and the next analyzer starts at T3.
        return analyzers.flatMap { it.listSections(index) }
            .mapIndexed { position, tagged -> tagged.toRetroPattern(id = "T${position + 1}") }
    }

    // Formatting.

    /** [count] as a rounded percentage of [total]; zero when [total] is zero. */
    fun percent(count: Int, total: Int): Int = if (total == 0) 0 else (count * 100.0 / total).roundToInt()

    /** A change given as a fraction, printed as a signed whole percent. */
    fun formatDelta(delta: Double): String {
        // A decline takes the minus sign, not a hyphen: 0.125 gives "+13%", -0.04 gives "−4%", and a
        // change that rounds to zero gives "0%".
        val percent = (abs(delta) * 100).roundToInt()
        val sign = if (percent == 0) "" else if (delta > 0) "+" else "−"
        return "$sign$percent%"
    }

    /** Hours as minutes below an hour, hours below a day, else days to one decimal. */
    fun formatDuration(hours: Double): String = when {
        // 0.5 gives "30m", 23.6 gives "24h", 36 gives "1.5d", and 48 gives "2d" once ".0" is
        // dropped.
        hours < 1 -> "${(hours * 60).roundToInt()}m"
        hours < 24 -> "${hours.roundToInt()}h"
        else -> "${(hours / 24 * 10).roundToInt() / 10.0}d".replace(".0d", "d")
    }
}
