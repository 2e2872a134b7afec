/*
 * Turns the week's attention entries into up to three "bad" review sections, all with sectionId
 * "waiting": pull requests waiting 48 hours or more, pull requests stalled after changes were
 * asked, and reviewers with requests queued on them. Each group is filtered from the same list by
 * kind, and an empty group gives no section.
 */
package app.review

import com.altatix.client.response.github.GitHubWeekAttention

/**
 * Waiting two days or more for review, stalled after changes were asked, and review
 * requests piled up on reviewers.
 */
object AttentionInsight : SectionSource {
    override fun listSections(index: WeekIndex): List<RetroPatternBuilder> {
        val attention = index.response.attention
        // A missing hours value counts as 0, so such an entry never qualifies; 47.5 is left out
        // and 48.0 is kept.
        val waiting = attention.filter { it.kind == "waiting" && (it.hours ?: 0.0) >= 48.0 }
        val stalled = attention.filter { it.kind == "stalled" }
        // Entries without a login are dropped here, so each queue section row has a reviewer to
        // name and to label.
        val queue = attention.filter { it.kind == "queue" && it.login != null }
        // listOfNotNull skips the null from each empty group, leaving zero to three builders in
        // the order waiting, stalled, queue.
        return listOfNotNull(
            waiting.takeIf { it.isNotEmpty() }?.let {
                // numbers skips null numbers, so it can be shorter than the chart labels, which
                // keep one entry per item.
                RetroPatternBuilder(
                    sectionId = "waiting",
                    sentiment = "bad",
                    headline = "${it.size} waiting two days or more for review",
                    writeUp = it.joinToString("; ") { a -> describeWaiting(a) } + ".",
                    numbers = it.mapNotNull { a -> a.number },
                    chart = RetroChart(
                        kind = "bars",
                        values = it.map { a -> a.hours },
                        labels = it.map { a -> "#${a.number}" },
                        unit = "hours",
                    ),
                )
            },
            stalled.takeIf { it.isNotEmpty() }?.let {
                RetroPatternBuilder(
                    sectionId = "waiting",
                    sentiment = "bad",
                    headline = "${it.size} stalled after changes were asked",
                    writeUp = it.joinToString("; ") { a -> describeReference(a) } + ".",
                    numbers = it.mapNotNull { a -> a.number },
                )
            },
            queue.takeIf { it.isNotEmpty() }?.let {
                // Because the queue holds only entries with a login, people has the same length
                // and order as the chart values.
                val people = it.mapNotNull { a -> a.login }
                RetroPatternBuilder(
                    sectionId = "waiting",
                    sentiment = "bad",
                    headline = "Review requests pile up on a few people",
                    writeUp = it.joinToString("; ") { a -> describeReviewer(a) } + ".",
                    chart = RetroChart(
                        kind = "bars",
                        values = it.map { a -> a.count?.toDouble() },
                        labels = people,
                    ),
                    people = people,
                )
            },
        )
    }

    /**
     * Joined with "; " by the caller, for example "#12 for" followed by the formatted duration.
     */
    private fun describeWaiting(attention: GitHubWeekAttention): String =
        "#${attention.number} for ${RetroAnalyzer.formatDuration(attention.hours ?: 0.0)}"

    private fun describeReference(attention: GitHubWeekAttention): String =
        "#${attention.number}"

    private fun describeReviewer(attention: GitHubWeekAttention): String =
        "${attention.login} has ${attention.count} waiting on them"
}
