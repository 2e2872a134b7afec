/*
 * Builds at most one "size" finding from the week's pull requests. Pulls that are not closed and
 * change at least OVERSIZED_LINES lines (additions plus deletions) are sorted largest first by
 * PullSizeComparator. If any exist, the finding lists them with a bar chart. Otherwise it gives a
 * good finding with the median-size trend. A week with no pulls gives no finding.
 */
package app.review

/** list the week's pulls too large to review well as findings */
object PullSizeFindings : SectionSource {
    /** anything changing this many lines or more is flagged as oversized */
    private const val OVERSIZED_LINES = 1_000

    override fun listSections(index: WeekIndex): List<RetroPatternBuilder> {
        val pulls = index.response.pulls
        // The threshold is inclusive, so a pull changing exactly 1,000 lines counts; closed pulls
        // are skipped however large.
        val large = pulls
            .filter { (it.additions + it.deletions) >= OVERSIZED_LINES && it.stage != "closed" }
            .sortedWith(PullSizeComparator())
        if (large.isEmpty()) {
            // An empty week returns nothing rather than claiming "None of the 0".
            if (pulls.isEmpty()) return emptyList()
            // an all-clear finding carrying the size trend
            val windows = index.response.trends.windows
            return listOf(
                RetroPatternBuilder(
                    sectionId = "size",
                    sentiment = "good",
                    headline = "Small pull requests",
                    writeUp = "None of the ${pulls.size} changed $OVERSIZED_LINES lines or more.",
                    chart = RetroChart(
                        kind = "trend",
                        values = windows.map { it.sizeMedian?.toDouble() },
                        labels = windows.map { it.start },
                        unit = "lines",
                    ),
                ),
            )
        }
        // The descending comparator puts the largest pull first.
        val worst = large.first()
        // The tone is bad when at least a quarter of all pulls, closed ones included, are
        // oversized: 3 of 12 gives 12 >= 12, so bad, while 2 of 12 stays neutral.
        val tone = if (large.size * 4 >= pulls.size) "bad" else "neutral"
        return listOf(
            RetroPatternBuilder(
                sectionId = "size",
                sentiment = tone,
                headline = "${large.size} pull requests too large to review well",
                writeUp = "${large.size} of ${pulls.size} changed $OVERSIZED_LINES lines or more; the largest, " +
                    "#${worst.number}, changed ${worst.additions + worst.deletions}.",
                numbers = large.map { it.number },
                chart = RetroChart(
                    kind = "bars",
                    values = large.map { (it.additions + it.deletions).toDouble() },
                    labels = large.map { "#${it.number}" },
                    unit = "lines",
                ),
            ),
        )
    }
}
