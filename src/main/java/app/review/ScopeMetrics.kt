/*
 * Builds one scope pattern from the features the week touched, setting finished features against
 * ones still under way, with every other status shown as Other in the share chart. No features
 * gives no pattern.
 */
package app.review

object ScopeMetrics : SectionSource {
    override fun listSections(week: WeekIndex): List<RetroPatternBuilder> {
        val features = week.response.features
        if (features.isEmpty()) return emptyList()
        val done = features.count { it.status == "done" }
        // Only the status strings "progress" and "started" count as under way, so other statuses
        // fall into Other.
        val underway = features.count { it.status == "progress" || it.status == "started" }
        return listOf(
            RetroPatternBuilder(
                sectionId = "scope",
                sentiment = if (underway > done * 2 && underway >= 4) "bad" else "neutral",
                headline = "$done features done, $underway under way",
                writeUp = "Of ${features.size} features touched, $done finished and $underway still open.",
                chart =
                    RetroChart(
                        kind = "share",
                        values = listOf(done.toDouble(), underway.toDouble(), (features.size - done - underway).toDouble()),
                        labels = listOf("Done", "Under way", "Other"),
                    ),
            ),
        )
    }
}
