package app.review

import com.altatix.client.response.github.GitHubWeekPull
import com.altatix.client.response.github.GitHubWeekResponse
import com.altatix.client.response.github.GitHubWeekTile
import java.time.Instant

/**
 * The week's data with keyed lookups and the list of pull requests merged in the window.
 */
class WeekIndex(val response: GitHubWeekResponse) {
    /** Pull requests merged inside the window. */
    val mergedPulls: List<GitHubWeekPull> =
        response.pulls.filter { pull -> pull.stage == "merged" && pull.mergedAt?.isMergedInWindow() == true }

    /** Series id -> its tile. */
    val tilesById: Map<String, GitHubWeekTile> = response.flow.associateBy { it.id }

    /** Window start dates matching a series' [count]-element series; empty when they disagree. */
    fun windowStarts(count: Int): List<String> =
        response.trends.windows.takeIf { it.size == count }?.map { it.start }.orEmpty()

    /** True when the timestamp lies in [startAt, endAt); a timestamp that does not parse counts as inside. */
    private fun String.isMergedInWindow(): Boolean =
        runCatching { Instant.parse(this).toEpochMilli() in response.startAt until response.endAt }.getOrDefault(true)
}
