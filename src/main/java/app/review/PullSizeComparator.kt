package app.review

import com.altatix.client.response.github.GitHubWeekPull

import kotlin.comparisons.compareValues

/** order pulls from the most changed lines down to the fewest */
class PullSizeComparator : Comparator<GitHubWeekPull> {
    /**
     * Arguments are swapped so larger totals sort first; equal totals return zero.
     */
    override fun compare(a: GitHubWeekPull, b: GitHubWeekPull): Int = compareValues(
        b.additions + b.deletions,
        a.additions + a.deletions,
    )
}
