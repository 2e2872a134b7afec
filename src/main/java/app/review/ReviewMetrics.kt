/*
 * Builds the week's single review pattern from merged pull requests, judged by how many of them
 * never got a first review. An empty merge list gives no pattern at all. Otherwise the unreviewed
 * share picks one of three outcomes, and all three carry the same reviewed-versus-unreviewed share
 * chart.
 */
package app.review

object ReviewMetrics : SectionSource {
    override fun listSections(week: WeekIndex): List<RetroPatternBuilder> {
        val pulls = week.mergedPulls
        if (pulls.isEmpty()) return emptyList()
        // A null firstReviewHours is what counts as a merge without review.
        val unreviewed = pulls.filter { it.firstReviewHours == null }
        val unreviewedPct = RetroAnalyzer.percent(unreviewed.size, pulls.size)
        val reviewRate =
            RetroChart(
                kind = "share",
                values = listOf((pulls.size - unreviewed.size).toDouble(), unreviewed.size.toDouble()),
                labels = listOf("Reviewed", "No review"),
            )
        return listOf(
            when {
                // This branch is tested first, so a majority without review always reads as bad;
                // the all-reviewed branch is only reached when the share is below 50.
                unreviewedPct >= 50 ->
                    RetroPatternBuilder(
                        sectionId = "review",
                        sentiment = "bad",
                        headline = "Most merges had no review",
                        writeUp = "${unreviewed.size} of ${pulls.size} merged pull requests ($unreviewedPct%) had no review by someone else on GitHub.",
                        numbers = unreviewed.map { it.number },
                        chart = reviewRate,
                    )
                // Only this branch lists no pull numbers, because none are missing a review.
                unreviewed.isEmpty() ->
                    RetroPatternBuilder(
                        sectionId = "review",
                        sentiment = "good",
                        headline = "Every merge was reviewed",
                        writeUp = "All ${pulls.size} merged pull requests had a review by someone else first.",
                        chart = reviewRate,
                    )
                else ->
                    RetroPatternBuilder(
                        sectionId = "review",
                        sentiment = "neutral",
                        headline = "Some merges had no review",
                        writeUp = "${unreviewed.size} of ${pulls.size} merged pull requests ($unreviewedPct%) had no review by someone else.",
                        numbers = unreviewed.map { it.number },
                        chart = reviewRate,
                    )
            },
        )
    }
}
