package app.review

import com.altatix.client.Json
import com.altatix.codereview.draft.write.DraftedChapter
import com.altatix.codereview.draft.write.DraftedComment
import com.altatix.codereview.draft.write.DraftedEvidence
import com.altatix.codereview.draft.write.DraftedStep
import com.altatix.codereview.draft.write.DraftedTraceStep

// Turns a streamed review draft into log entries: protocol items are routed by
// kind, and the prose between them is written as `say` lines. Emit defensively:
// an odd payload must never raise and break the stream.
class DraftWriter(
    private val writer: ReviewLog,
    // Passed along with every entry written; may be null.
    private val index: Int?,
) {
    // Buffers free prose and writes it as `say` lines. A code fence opener is
    // never logged as prose.
    private val narrator = LineWrapper { text ->
        if (!text.trimStart().startsWith("```")) writer.append("say", text, index)
    }
    private val streamParser = JsonStreamParser(::dispatch) { delta -> narrator.write(delta) }

    // Feed one text token to the stream parser.
    fun submit(token: String) = streamParser.feed(token)

    // Flush the narrator's buffered partial text.
    fun flush() = narrator.flush()

    // Route one consumed protocol item by kind. Best-effort: neither an unparseable
    // item nor an unexpected shape may propagate into, and abort, the stream.
    private fun dispatch(kind: String, raw: String) {
        // Each branch parses fully before its one append, so a payload that fails to parse writes
        // nothing for that item rather than a partial entry.
        runCatching {
            // Kinds not listed here are consumed with no entry.
            when (kind) {
                "comments" -> {
                    val comment = Json.mapper.readValue(raw, DraftedComment::class.java)
                    // Evidence rides as a markdown block appended to the finding's body.
                    val evidence = comment.evidence?.let(::formatEvidence).orEmpty()
                    writer.append(
                        kind = "comment",
                        text = comment.body.trim() + evidence,
                        chunk = index,
                        file = comment.file.ifBlank { null },
                        line = comment.line.parseLine(),
                        meta = comment.severity.lowercase(),
                    )
                }
                "walk" -> {
                    val step = Json.mapper.readValue(raw, DraftedStep::class.java)
                    val body = listOf(step.thinking, step.reason)
                        .map { it.trim() }
                        .filter { it.isNotEmpty() }
                        .joinToString("\n")
                    // The hunk label is never empty, so only a blank body is dropped: hunk 3 with
                    // body "x" gives "Hunk 3: x", with no body just "Hunk 3".
                    val text = listOf("Hunk ${step.hunk}", body)
                        .filter { it.isNotEmpty() }
                        .joinToString(": ")
                    writer.append(
                        kind = "stop",
                        text = text,
                        chunk = index,
                        file = step.file.ifBlank { null },
                        meta = step.verdict.lowercase(),
                    )
                }
                "verdict" -> {
                    // Read as text; underscores become spaces for display.
                    val verdict = Json.mapper.readValue(raw, String::class.java)
                    writer.append(
                        kind = "verdict",
                        text = verdict.replace('_', ' '),
                        chunk = index,
                    )
                }
                // Title and purpose, joined when present.
                "chapters" -> {
                    val ch = Json.mapper.readValue(raw, DraftedChapter::class.java)
                    // A blank part is skipped, e.g. title "Auth" with a blank purpose gives
                    // "Auth"; when both are blank an empty chapter line is still appended.
                    val head = listOf(ch.title, ch.purpose).filter { it.isNotBlank() }.joinToString(": ")
                    writer.append("chapter", head, index)
                }
                "summary" -> {
                    val text = Json.mapper.readValue(raw, String::class.java).trim()
                    if (text.isNotEmpty()) writer.append("summary", text, index)
                }
            }
        }
    }

    // The evidence as a markdown list. Empty when there's neither a trigger nor a
    // proof to cite.
    private fun formatEvidence(ev: DraftedEvidence): String = buildString {
        // Trace, expected and actual alone produce no block; a trigger or a proof must be present
        // first.
        if (ev.trigger.isNotBlank() || ev.prove.isNotBlank()) {
            // Blank line separating the block from the body; the trailing newline is trimmed after
            // the build.
            append("\n\n")
            if (ev.trigger.isNotBlank()) append("- **Breaks with:** ${ev.trigger.trim()}\n")
            if (ev.trace.isNotEmpty()) {
                // A line reference with no digits is shown as written, e.g. file a.kt with line
                // "L12-14" gives `a.kt:12`, with "top" gives `a.kt:top`.
                val trace = ev.trace.joinToString(" → ") { step: DraftedTraceStep ->
                    val line = step.line.parseLine() ?: step.line
                    "`${step.file}:$line`" + if (step.note.isBlank()) "" else " ${step.note.trim()}"
                }
                append("- **Fails through:** $trace\n")
            }
            if (ev.expected.isNotBlank()) append("- **Expected:** ${ev.expected.trim()}\n")
            if (ev.actual.isNotBlank()) append("- **Actually:** ${ev.actual.trim()}\n")
            if (ev.prove.isNotBlank()) append("- **Prove it:** ${ev.prove.trim()}\n")
        }
    }.trimEnd()

    // The first number in a line reference, if any.
    private fun String?.parseLine(): Int? =
        this?.let { Regex("\\d+").find(it)?.value?.toIntOrNull() }
}
