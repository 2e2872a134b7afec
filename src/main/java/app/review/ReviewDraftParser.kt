package app.review

import com.altatix.ai.ModelJson
import com.altatix.client.Json
import com.altatix.codereview.draft.write.DraftedComment
import com.altatix.codereview.draft.write.DraftedReview

/** Parses the model's review answer into a [DraftedReview], salvaging what it can from broken JSON. */
object ReviewDraftParser {

    fun parseReview(text: String): DraftedReview {
        val json = ModelJson.extractJson(text)
            ?: throw HttpError("DRAFT_UNREADABLE", "The model did not answer with a review. Try drafting again.", 502)
        // A strict parse of the extracted JSON comes first. Only if it fails is the raw text
        // salvaged, starting at its first '{'.
        return runCatching { Json.mapper.readValue(json, DraftedReview::class.java) }.getOrNull()
            // Past a clean parse: salvage whatever fields are intact from the first object on.
            ?: text.indexOf('{').takeIf { it >= 0 }?.let { parseLoose(text.substring(it)) }
            ?: throw HttpError("DRAFT_UNREADABLE", "The model's review could not be read. Try drafting again.", 502)
    }

    /**
     * Salvages as much of a nearly-valid review draft as possible: the summary, verdict and any
     * individually intact comments. Returns null only when nothing at all could be read.
     *
     * Comments are carved out one at a time rather than parsed as a whole array, so a single
     * unreadable comment costs only itself.
     */
    private fun parseLoose(text: String): DraftedReview? {
        val summary = FIELD_SUMMARY.find(text)?.groupValues?.get(1)
            ?.let { raw ->
                runCatching { Json.mapper.readValue("\"$raw\"", String::class.java) }.getOrNull()
            }
        // A missing verdict, or one that is not plain word characters, falls back to "comment".
        val verdict = FIELD_VERDICT.find(text)?.groupValues?.get(1) ?: "comment"

        // This is the '[' after the "comments" key, or -1 when there is no such key, in which case
        // no comments are read.
        val open = text.indexOf("\"comments\"").takeIf { it >= 0 }?.let { text.indexOf('[', it) } ?: -1
        val comments = buildList {
            if (open < 0) return@buildList
            var depth = 0
            var start = -1
            var inString = false
            var escaped = false
            // Brackets and braces inside strings are skipped by tracking string and escape state.
            // Only depth-0 objects are treated as comments.
            for (i in open + 1 until text.length) {
                val c = text[i]
                when {
                    escaped -> escaped = false
                    inString && c == '\\' -> escaped = true
                    c == '"' -> inString = !inString
                    inString -> Unit
                    c == '{' -> { if (depth == 0) start = i; depth++ }
                    c == '}' && depth > 0 -> {
                        depth--
                        if (depth == 0 && start >= 0) {
                            // Each complete top-level object is parsed alone. One that fails is
                            // dropped and scanning continues.
                            runCatching { Json.mapper.readValue(text.substring(start, i + 1), DraftedComment::class.java) }
                                .getOrNull()
                                ?.let { add(it) }
                        }
                    }
                    // The array ends at a depth-0 ']'. If the array is unterminated, the scan runs
                    // to the end of the text.
                    c == ']' && depth == 0 -> break
                }
            }
        }

        // A verdict alone is not enough to salvage a review.
        if (summary == null && comments.isEmpty()) return null
        return DraftedReview(summary = summary ?: "", verdict = verdict, comments = comments, salvaged = true)
    }

    private val FIELD_SUMMARY = Regex("\"summary\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"")
    private val FIELD_VERDICT = Regex("\"verdict\"\\s*:\\s*\"(\\w+)\"")
}
