/*
 * Scores the base and head side of each changed file, then pairs each score with churn stats to
 * build file responses. Scores are computed in change order and zipped back by index, so both
 * lists must keep the same order.
 */
package app.review

import com.altatix.client.response.FileScoreResponse

internal suspend fun ReviewHealthService.scoreChanges(
  context: ReviewReportCache.ReviewContext,
  changes: List<ChangedFile>,
  result: ReviewReportCache.DeltaSnapshot,
): ReviewHealthService.ScoredChange {
  val summary = context.summary
  // When previousPath is null both keys are path, so toMap keeps the later head lines. Sides with no
  // lines are dropped.
  val liveLines =
    changes.flatMap { listOf((it.previousPath ?: it.path) to it.baseLines, it.path to it.headLines) }
      .filter { it.second.isNotEmpty() }
      .toMap()
  // The scorer reads lines from liveLines by path, so a path that is not among the changes reads
  // null.
  val fileScorer =
    createScorer(
      root = context.root,
      settings = summary,
      readLines = { liveLines[it] },
    )
  // Keyed by head path; a file with no entry reports zero commits and zero authors.
  val commitStats = countChurn(context.root, context.repository)
  val scores =
    changes.map { change ->
      val base =
        change.baseLines.takeIf { it.isNotEmpty() }?.let {
          // The base side is keyed by previousPath when set, matching liveLines.
          scoreInput(change.previousPath ?: change.path, it, result.baseReport.on(change.previousPath ?: change.path))
        }
      val head =
        change.headLines.takeIf { it.isNotEmpty() }?.let {
          scoreInput(change.path, it, result.headReport.on(change.path))
        }
      // A side with no lines is passed as null, so added or deleted files are scored with one side
      // missing.
      fileScorer.score(base, head, summary.settingsStamp)
    }
  return ReviewHealthService.ScoredChange(
    files =
      changes.zip(scores).map { (change, score) ->
        val (commits, authors) = commitStats[change.path] ?: (0 to 0)
        FileScoreResponse(
          score.file,
          score.before,
          score.after,
          score.charges.map { it.toChargeResponse() },
          maxOf(change.headLines.size, change.baseLines.size),
          commits,
          authors,
          score.version,
        )
      },
    rulesStamp = summary.rulesStamp,
    result = result,
    scores = scores,
  )
}
