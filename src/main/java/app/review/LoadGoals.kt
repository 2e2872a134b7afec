/*
 * Turns the stored goals for the root path into responses, with each status computed from a score
 * and the current clock; no root path yields an empty list.
 */
package app.review

import com.altatix.client.response.GoalResponse

/** Resolve each goal's current score and status. */
internal suspend fun ReviewHealthService.loadGoals(): List<GoalResponse> {
  val root = rootPath ?: return emptyList()
  val now = clock().toLong()
  val project = scans?.listScans(root)?.lastOrNull { it.average != null }?.average
  return (goals?.listGoals(root) ?: emptyList()).map { g ->
    val score =
      when {
        g.file == null -> project
        // File goals are scored only once their due time has passed; for example, dueAt 100 and
        // now 101 scores the file, while now 100 gives null.
        g.dueAt != null && now > g.dueAt -> scoreFile(g.file)
        else -> null
      }
    GoalResponse(
      id = g.id,
      file = g.file,
      target = g.target,
      dueAt = g.dueAt,
      status = g.status(score, now).name.lowercase(),
    )
  }
}
