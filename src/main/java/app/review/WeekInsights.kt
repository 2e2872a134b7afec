/*
 * Builds up to two "people" sections for a week, one from merged pull requests per author and one
 * from per-person review counts. listSections runs both builders and drops whichever returns null,
 * so it yields zero, one or two sections, merges first. Each builder ranks counts from highest
 * down and reports one person as bad when that person's RetroAnalyzer.percent share is 50 or more
 * and there are at least four items.
 */
package app.review

object WeekInsights : SectionSource {

    override fun listSections(week: WeekIndex): List<RetroPatternBuilder> {
        return listOfNotNull(
            mergeInsight(week),
            reviewInsight(week),
        )
    }

    private fun mergeInsight(week: WeekIndex): RetroPatternBuilder? {
        val pulls = week.mergedPulls
        // Pulls without an author are pooled under "unknown", so several missing authors count as
        // a single person; the descending sort puts the top author first.
        val byAuthor = pulls.groupingBy { it.author ?: "unknown" }.eachCount()
            .entries
            .sortedByDescending { it.value }
        // With no merged pulls there are no entries, so the merge section is skipped.
        val largest = byAuthor.firstOrNull() ?: return null
        val topShare = RetroAnalyzer.percent(largest.value, pulls.size)
        val chart = RetroChart(
            kind = "bars",
            values = byAuthor.map { it.value.toDouble() },
            labels = byAuthor.map { it.key },
        )
        return when {
            // For example, 5 pulls with 3 by one author gives 60%, flagged as bad; with only 3
            // pulls the share is never checked.
            pulls.size >= 4 && topShare >= 50 -> RetroPatternBuilder(
                sectionId = "people", sentiment = "bad",
                headline = "One person merged most of it",
                writeUp = "${largest.key} merged ${largest.value} of ${pulls.size} (${topShare}%).",
                people = listOf(largest.key), chart = chart,
            )
            // A single author who does not meet the share rule falls through to null.
            byAuthor.size >= 2 -> RetroPatternBuilder(
                sectionId = "people", sentiment = "good",
                headline = "Work spread across people",
                writeUp = "${byAuthor.size} people merged; the most by one person was " +
                    "${largest.value} of ${pulls.size}.",
                people = byAuthor.map { it.key }, chart = chart,
            )
            else -> null
        }
    }

    private fun reviewInsight(week: WeekIndex): RetroPatternBuilder? {
        val people = week.response.people
        if (people.any { it.reviews == null }) return null  // skip when any review count is missing

        // Zero counts are dropped, so they add no bar and cannot be the top reviewer.
        val counts = people
            .mapNotNull { p -> p.reviews?.takeIf { it > 0 }?.let { p.login to it } }
            .sortedByDescending { it.second }
        val totalReviews = counts.sumOf { it.second }
        val top = counts.firstOrNull()

        return when {
            // For example, counts 3 and 1 give a total of 4 and a 75% top share.
            top != null && totalReviews >= 4 && RetroAnalyzer.percent(top.second, totalReviews) >= 50 ->
                RetroPatternBuilder(
                    sectionId = "people", sentiment = "bad",
                    headline = "One person does most reviews",
                    writeUp = "${top.first} gave ${top.second} of $totalReviews reviews " +
                        "(${RetroAnalyzer.percent(top.second, totalReviews)}%).",
                    people = listOf(top.first),
                    chart = RetroChart(
                        kind = "bars",
                        values = counts.map { it.second.toDouble() },
                        labels = counts.map { it.first },
                    ),
                )
            // Also reached when no one is listed, since then the total is 0; without any merges
            // there is nothing to have reviewed.
            totalReviews == 0 && week.mergedPulls.isNotEmpty() -> RetroPatternBuilder(
                sectionId = "people", sentiment = "bad",
                headline = "Nobody reviewed",
                writeUp = "No one reviewed anyone else's pull request in these " +
                    "${week.response.days} days.",
            )
            else -> null
        }
    }
}
