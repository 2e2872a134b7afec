/*
 * Compares leaderboard rows by netFixed alone; equal values compare as 0, so a stable sort keeps
 * their order.
 */
package app.review

import com.altatix.client.response.LeaderboardRowResponse
import kotlin.comparisons.compareValues

/**
 * Orders by netFixed, highest first, since b is compared before a.
 */
internal object LeaderboardNetFixedOrder : Comparator<LeaderboardRowResponse> {
  override fun compare(a: LeaderboardRowResponse, b: LeaderboardRowResponse) =
    compareValues(b.netFixed, a.netFixed)
}
