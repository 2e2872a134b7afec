package app.review

import com.altatix.client.response.LeaderboardRowResponse
import kotlin.comparisons.compareValues

/**
 * Applies [inner] first, then orders rows it considers equal by author.
 */
internal class LeaderboardTieBreak(
  private val inner: Comparator<LeaderboardRowResponse>,
) : Comparator<LeaderboardRowResponse> {
  /**
   * A nonzero result from inner decides. Only ties fall back to author in ascending order.
   */
  override fun compare(a: LeaderboardRowResponse, b: LeaderboardRowResponse): Int =
    inner.compare(a, b).takeIf { it != 0 } ?: compareValues(a.author, b.author)
}
