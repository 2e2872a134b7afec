/*
 * Turns a week's data and the patterns already derived from it into one plain-text summary, built
 * once when the object is created, together with maps from short keys back to logins and pull
 * request numbers. People, features and flow series are keyed by their 1-based position, but pull
 * requests are keyed by their own number, so R12 is #12. The maps and the text stay in step only
 * because both build the keys the same way. Sections come in a fixed order, with the notes last
 * and only when there are any. The hash is declared after text because it reads it during
 * construction.
 */
package app.review

import com.altatix.client.response.github.GitHubWeekResponse
import com.altatix.client.response.github.RetroPattern

/**
 * The week written out as text, with keys (P1, R12, F1, M1) for people, pull requests,
 * features and flow series.
 */
class WeekReport(val week: GitHubWeekResponse, val patterns: List<RetroPattern>) {
    /** Key -> login, keyed by the person's position in the week. */
    val loginsByKey: Map<String, String> = week.people
        .withIndex()
        .associate { (index, person) -> "P${index + 1}" to person.login }

    /** Key -> pull request number. */
    val pullNumbers: Map<String, Int> = week.pulls.associate { "R${it.number}" to it.number }

    /** Ids of the given patterns. */
    val patternIds: Set<String> = patterns.mapTo(linkedSetOf()) { it.id }

    /** The text: patterns first, then the raw data, then the notes when there are any. */
    val text: String = buildString {
        // The suffix marks a window that is still running.
        val current = if (week.current) " (up to now)" else ""
        appendLine("Repository ${week.repository}, the ${week.days} days ${week.start} to ${week.end}$current.")
        appendLine()
        appendLine("Patterns counted from the data:")
        patterns.forEach { pattern ->
            appendLine("${pattern.id} [${pattern.tone}] ${pattern.title}: ${pattern.detail}")
        }
        appendLine()
        appendLine("Flow, one value per window of ${week.days} days, oldest first, the last is this window:")
        // Each M key is the tile's 1-based position in the flow. A missing week prints as "-" and
        // any other value to one decimal, so 2.36 prints as 2.4.
        week.flow.forEachIndexed { index, tile ->
            val values = tile.weeks.joinToString(", ") { it?.let { hours -> "%.1f".format(hours) } ?: "-" }
            appendLine("M${index + 1} ${tile.id} (${tile.unit}): $values")
        }
        appendLine()
        appendLine("People:")
        // Each optional field is either added as its own comma-led fragment or left out. Only a
        // missing review count is printed, as "unknown".
        week.people.forEachIndexed { index, person ->
            val reviews = person.reviews ?: "unknown"
            // formatDuration switches units: 0.5 hours gives "30m", and 30 hours gives 30 / 24 ×
            // 10 = 12.5, which rounds to 13 and prints as "1.3d".
            val mergeTime = person.timeToMergeHours?.let { ", median time to merge ${RetroAnalyzer.formatDuration(it)}" }.orEmpty()
            val reviewTime = person.firstReviewHours?.let { ", median first review ${RetroAnalyzer.formatDuration(it)}" }.orEmpty()
            val size = person.medianLines?.let { ", median size $it lines" }.orEmpty()
            val waiting = person.queued?.let { ", $it reviews waiting on them" }.orEmpty()
            appendLine(
                "P${index + 1} ${person.login}: merged ${person.merged}, pull requests ${person.pulls}, " +
                    "reviews given $reviews$mergeTime$reviewTime$size$waiting"
            )
        }
        appendLine()
        appendLine("Features:")
        week.features.forEachIndexed { index, feature ->
            val references = feature.numbers.joinToString(", ") { "#$it" }
            appendLine(
                "F${index + 1} ${feature.name} (${feature.status}): ${feature.merged} merged, " +
                    "${feature.open} open, pull requests $references, by ${feature.authors.joinToString(", ")}"
            )
        }
        appendLine()
        appendLine("Pull requests:")
        week.pulls.forEach { pull ->
            val merged = pull.mergedAt?.let { ", merged $it" }.orEmpty()
            // A pull request with no first-review time reads "no review".
            val waited = pull.firstReviewHours?.let { "first review after ${RetroAnalyzer.formatDuration(it)}" }
                ?: "no review"
            val waiting = if (pull.requested.isEmpty()) "" else ", waiting on ${pull.requested.joinToString(", ")}"
            appendLine(
                "R${pull.number} \"${pull.title}\" by ${pull.author ?: "unknown"}: ${pull.stage}, " +
                    "+${pull.additions} -${pull.deletions}, opened ${pull.createdAt ?: "unknown"}$merged, $waited$waiting"
            )
        }
        // With no notes, the text ends after the pull request lines.
        if (week.notes.isNotEmpty()) {
            appendLine()
            appendLine("What the numbers cannot see:")
            week.notes.forEach { appendLine("- $it") }
        }
    }

    /** A short tag of the text, the hex of its hash code. */
    val hash: String = Integer.toHexString(text.hashCode())
}
