/*
 * Combines the per-file review parts into one review: a verdict, a deduplicated comment list, and
 * a body with merged notes and counts. Each function reads the parts on its own and keeps no
 * state, so they can be called in any order.
 */
package app.review

import com.altatix.codereview.store.DraftComment

/** Folds the per-file review parts into the whole-change review's shape. */
object ReviewPartMerger {
  /** The worst verdict any file reached: one flagged part flags the whole change. */
  fun computeVerdict(parts: List<ReviewPart>): String {
    // Verdicts are trimmed and lowercased first, so " Approve " counts as approve; ["approve",
    // "comment"] gives "comment", as does any unrecognised verdict.
    val verdicts = parts.map { it.review.verdict.trim().lowercase() }
    return when {
      "request_changes" in verdicts -> "request_changes"
      // An empty parts list yields "comment", not "approve", because all() is true on an empty
      // list.
      verdicts.isNotEmpty() && verdicts.all { it == "approve" } -> "approve"
      else -> "comment"
    }
  }

  /** Drop duplicates (same file, side, line, body) across parts, keeping the first. */
  fun uniqueComments(parts: List<ReviewPart>): List<DraftComment> {
    // The list key compares element by element, and add() returns false on a repeat, so the filter
    // keeps the first occurrence.
    val seen = HashSet<List<Any?>>()
    // Parts are flattened in order, so the copy kept is the one from the earliest part.
    return parts
      .flatMap { it.outcome.comments }
      .filter { seen.add(listOf(it.file, it.side, it.line, it.body)) }
  }

  /** The whole review's body: all comments, the parts' total count, and the notes:
   * each part's own notes, the analysis notes, and a count of static findings
   * judged not real. */
  fun buildReviewBody(
    parts: List<ReviewPart>,
    comments: List<DraftComment>,
    extraComments: List<DraftComment>,
    analysis: List<String>,
    staticCount: Int,
  ): DraftReviewResult {
    // Notes come in a fixed order: part notes, then analysis lines prefixed "analysis: ", then the
    // static count line.
    val notes = buildList {
      parts.forEach { addAll(it.outcome.notes) }
      analysis.forEach { add("analysis: $it") }
      // A zero count adds no line; exactly 1 gives "1 static finding", and 3 gives "3 static
      // findings".
      if (staticCount > 0) {
        add(
          "$staticCount static finding${
            if (staticCount == 1) "" else "s"
          } a triage judged not real (still in the Static analysis tab)",
        )
      }
    }
    // extraComments are appended after comments without deduplication, and totalCount sums the
    // parts' own counts rather than counting the returned comments.
    return DraftReviewResult(
      comments = comments + extraComments,
      totalCount = parts.sumOf { it.outcome.totalCount },
      notes = notes,
    )
  }

  /** Append the parts' note lines to an existing list, skipping those already in it. */
  fun mergeNewStrings(strings: List<String>, parts: List<ReviewPart>): List<String> {
    // Notes are checked only against the existing list, so a note repeated across parts is
    // appended each time.
    val newStrings = parts.flatMap { it.notes }.filterNot { it in strings }
    // Existing strings keep their order, and new ones follow in part order.
    return strings + newStrings
  }
}
