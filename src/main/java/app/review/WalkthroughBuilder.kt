/*
 * Turns a drafted review into walkthrough steps, one per shown hunk of each changed file, with at
 * most 240 steps in total. buildSteps indexes the drafted walk entries by resolved path and
 * 1-based hunk number, gets chapters from buildChapters, and then derives each hunk's side, line
 * range, covering comment ids and chapter. omittedChapterNotes runs buildChapters again to count
 * dropped chapters. attachComments recomputes comment ids for existing steps against a given
 * comment list.
 */
package app.review

import com.altatix.client.response.WalkChapterResponse
import com.altatix.client.response.WalkStepResponse
import com.altatix.codereview.draft.write.DraftedReview
import com.altatix.codereview.store.DraftComment
import java.util.UUID

internal object WalkthroughBuilder {
    fun buildSteps(
        review: DraftedReview,
        targets: Map<String, ChangedFile>,
        terms: PackedDiff,
        comments: List<DraftComment>,
    ): List<WalkStepResponse> {
        // When several drafted entries name the same path and hunk, only the first is kept;
        // entries whose file does not resolve or whose hunk label is not numeric are dropped.
        val thinkingByStep = buildMap {
            review.walk.forEach { step ->
                val path = TestTargetResolver.findChangedFile(step.file, targets)?.path ?: return@forEach
                // For example, " hunk 3 " becomes "3" and then 3.
                val hunk = step.hunk.trim().removePrefix("hunk").trim().toIntOrNull() ?: return@forEach
                putIfAbsent(path to hunk, step)
            }
        }
        val chapters = buildChapters(review, targets, terms)
        return terms.hunkCounts.flatMap { (path, shownHunks) ->
            targets[path]?.hunks.orEmpty().take(shownHunks).mapIndexedNotNull { index, hunk ->
                val changedEdits = hunk.edits.filter { it.headLines > 0 }.ifEmpty { hunk.edits }
                if (changedEdits.isEmpty()) return@mapIndexedNotNull null
                val side = if (changedEdits.any { it.headLines > 0 }) "head" else "base"
                val line = if (side == "head") changedEdits.first().headStart else changedEdits.first().baseStart
                // The end is the last line covered by any chosen edit; edits at head 10 with 3
                // lines and head 15 with 2 lines give max(12, 16) = 16.
                val endLine = if (side == "head") {
                    changedEdits.maxOf { it.headStart + it.headLines - 1 }
                } else {
                    changedEdits.maxOf { it.baseStart + it.baseLines - 1 }
                }
                val included = comments
                    .filter { it.file == path && DiffHunks.covers(listOf(hunk), it.side, it.line, it.startLine) }
                    .map { it.id }
                // The 1-based key matches the numbers parsed from the drafted walk and the chapter
                // refs.
                val draftedStep = thinkingByStep[path to index + 1]
                val thinking = draftedStep?.thinking?.trim()?.takeIf(String::isNotBlank)
                WalkStepResponse(
                    file = path,
                    hunk = index + 1,
                    side = side,
                    line = line,
                    endLine = maxOf(line, endLine),
                    thinking = thinking,
                    action = if (included.isNotEmpty()) "comment" else "skip",
                    reason = draftedStep?.reason?.trim()?.takeIf(String::isNotBlank),
                    commentIds = included,
                    missingThinking = draftedStep?.thinking.isNullOrBlank(),
                    chapter = chapters[path to index + 1],
                )
            }
        }.take(240)
    }

    private fun buildChapters(
        review: DraftedReview,
        targets: Map<String, ChangedFile>,
        terms: PackedDiff,
    ): Map<Pair<String, Int>, WalkChapterResponse> = buildMap {
        // Only the first 40 chapters are considered, and each must have a title, a purpose and at
        // least one stop.
        review.chapters.take(40).forEach { chapter ->
            if (chapter.title.isBlank() || chapter.purpose.isBlank() || chapter.stops.isEmpty()) return@forEach
            val refs = chapter.stops.map { step ->
                val file = TestTargetResolver.findChangedFile(step.file, targets)?.path ?: step.file
                file to step.hunk
            }.distinct()
            // Skip chapters pointing at hunks outside the indexed range of their file
            if (refs.any { (path, hunk) ->
                hunk !in 1..(terms.hunkCounts[path] ?: 0) || hunk > targets[path]?.hunks.orEmpty().size
            }) return@forEach
            // Skip chapters overlapping hunks already claimed by an earlier chapter
            if (refs.any { containsKey(it) }) return@forEach
            // A name-based UUID derived from the refs and texts gives the same chapter the same id
            // on every call.
            val response = WalkChapterResponse(
                id = UUID.nameUUIDFromBytes("$refs|${chapter.title}|${chapter.purpose}|${chapter.before}|${chapter.after}".toByteArray())
                    .toString(),
                title = chapter.title.trim(),
                purpose = chapter.purpose.trim(),
                before = chapter.before.trim().takeIf(String::isNotBlank),
                after = chapter.after.trim().takeIf(String::isNotBlank),
            )
            // Every stop of a chapter maps to the same response, which is why omittedChapterNotes
            // counts distinct ids.
            refs.forEach { put(it, response) }
        }
    }

    fun omittedChapterNotes(review: DraftedReview, targets: Map<String, ChangedFile>, terms: PackedDiff): List<String> {
        val returned = buildChapters(review, targets, terms).values.map { it.id }.distinct().size
        // This also counts chapters cut by the limit of 40; for example, 45 drafted chapters with
        // 38 accepted gives 7.
        val omitted = review.chapters.size - returned
        return listOf("$omitted walkthrough chapter(s) omitted: missing text, unsupported or overlapping hunk references, or the chapter limit")
            .filter { omitted > 0 }
    }

    fun attachComments(
        steps: List<WalkStepResponse>,
        targets: Map<String, ChangedFile>,
        comments: List<DraftComment>,
    ): List<WalkStepResponse> {
        return steps.map { step ->
            val hunks = targets[step.file]?.hunks.orEmpty()
            // step.hunk is 1-based; an index out of range yields no ids and the action "skip".
            val hunk = hunks.getOrNull(step.hunk - 1)
            val ids = hunk?.let { target ->
                comments
                    .filter { it.file == step.file && DiffHunks.covers(listOf(target), it.side, it.line, it.startLine) }
                    .map { it.id }
            }.orEmpty()
            step.copy(
                action = if (ids.isNotEmpty()) "comment" else "skip",
                reason = step.reason.takeIf { ids == step.commentIds },
                commentIds = ids,
            )
        }
    }
}
