// Stands in for the answers of the host's AI model (part of the StandInAiClient stand-in): reads a
// request's prompt (the fenced diff, stops, stories, findings, files and rule lists the callers put
// in it) and writes the reply in the format that request's caller parses, from that content.
package app.review.standin

import com.altatix.client.Json
import dev.langchain4j.agent.tool.ToolExecutionRequest
import dev.langchain4j.data.message.AiMessage

internal object StandInReplies {

    fun reply(p: AiPrompt): AiMessage {
        val s = p.system
        val text = when {
            p.kind == "commit-message" || "Git commit message" in s -> commitMessage(p.user)
            p.kind == "review-rule-profile" || "linter configuration and its notes" in s -> ruleProfile(p.user)
            p.kind == "review-rule-writer" || "You write one lint rule" in s -> customRule(p.user)
            p.kind == "delivery-retro" || "short retrospective" in s -> retro(p.user)
            p.kind == "static-triage" || "judge static-analysis findings" in s -> verdicts(p.user)
            "one line for each stop" in s -> captions(p.user)
            "check, by hand, that each story" in s -> sneakSteps(p.user)
            "code-review summary from partial review notes" in s -> summary(p.user)
            p.toolNames.isNotEmpty() && !p.hasToolResults -> return readFirst(p) ?: AiMessage.from(review(p))
            p.kind == "review-reading" || p.kind == "review-draft" || "\"comments\"" in s -> review(p)
            else -> "Read ${p.user.lineSequence().firstOrNull { it.isNotBlank() }?.trim()?.take(120) ?: "an empty request"}."
        }
        return AiMessage.from(text)
    }

    // ── Reading the prompt ──────────────────────────────────────────────

    class Line(val hunk: Int, val side: String, val number: Int, val text: String, val changed: Boolean) {
        val ref: String get() = "${side.first()}$number"
    }

    class ShownFile(val path: String, val lines: List<Line>) {
        /** The first changed head line, else the first changed base line, else the first line. */
        val anchor: Line? get() =
            lines.firstOrNull { it.changed && it.side == "head" } ?: lines.firstOrNull { it.changed } ?: lines.firstOrNull()
        val added: Int get() = lines.count { it.changed && it.side == "head" }
        val removed: Int get() = lines.count { it.changed && it.side == "base" }
    }

    private val FENCE = Regex("<untrusted-data label=\"([^\"]*)\">\n(.*?)\n</untrusted-data>", RegexOption.DOT_MATCHES_ALL)
    private val FILE_HEADING = Regex("^### (.+) \\((.*)\\)$")
    private val DIFF_LINE = Regex("^([ +-]) ([hb])(\\d+) ?(.*)$")

    /** The body of the first fence labelled [label] in [text]. */
    fun fence(text: String, label: String): String? =
        FENCE.findAll(text).firstOrNull { it.groupValues[1] == label }?.groupValues?.get(2)

    /** The files of a diff block as DiffHunks renders it: `### path (old)`, `@@ hunk N …`, `+ h12 text`. */
    fun diff(block: String?): List<ShownFile> {
        val files = mutableListOf<ShownFile>()
        var path: String? = null
        var hunk = 0
        var lines = mutableListOf<Line>()
        fun flush() { path?.let { files += ShownFile(it, lines) }; lines = mutableListOf() }
        for (raw in block.orEmpty().lines()) {
            val heading = FILE_HEADING.matchEntire(raw)
            if (heading != null) { flush(); path = heading.groupValues[1]; hunk = 0; continue }
            if (raw.startsWith("@@ hunk ")) { hunk = raw.removePrefix("@@ hunk ").substringBefore(' ').toIntOrNull() ?: (hunk + 1); continue }
            val m = DIFF_LINE.matchEntire(raw) ?: continue
            val side = if (m.groupValues[2] == "b") "base" else "head"
            lines += Line(hunk, side, m.groupValues[3].toInt(), m.groupValues[4], m.groupValues[1] != " ")
        }
        flush()
        return files
    }

    /** The lines after the heading line [heading] up to the next blank line or heading. */
    private fun section(text: String, heading: String): List<String> =
        text.lines().dropWhile { it.trim() != heading }.drop(1).takeWhile { it.isNotBlank() && !it.startsWith("## ") }

    private fun quote(text: String, max: Int = 60): String = "`" + text.trim().take(max).replace('`', '\'') + "`"

    private fun words(text: String, n: Int): String = text.trim().split(Regex("\\s+")).take(n).joinToString(" ")

    // ── Commit message (CommitService: plain text, fences stripped) ─────

    private fun commitMessage(user: String): String {
        val named = user.lineSequence().firstOrNull { it.startsWith("Files in this commit: ") }
            ?.removePrefix("Files in this commit: ")?.split(", ").orEmpty()
        val files = diff(fence(user, "diff"))
        val verb = when {
            files.isNotEmpty() && files.all { f -> f.lines.all { it.changed && it.side == "head" } } -> "Add"
            files.isNotEmpty() && files.all { f -> f.lines.all { it.changed && it.side == "base" } } -> "Remove"
            else -> "Update"
        }
        val names = named.ifEmpty { files.map { it.path } }.map { it.substringAfterLast('/') }
        val subject = when (names.size) {
            0 -> "$verb files"
            1 -> "$verb ${names[0]}"
            2 -> "$verb ${names[0]} and ${names[1]}"
            else -> "$verb ${names[0]} and ${names.size - 1} other files"
        }.take(71)
        val body = files.joinToString("\n") { f ->
            val first = f.anchor?.takeIf { it.changed }?.let { ", starting at ${quote(it.text, 40)}" }.orEmpty()
            "- ${f.path}: ${f.added} lines added, ${f.removed} removed$first"
        }
        return if (body.isEmpty()) subject else "$subject\n\n$body"
    }

    // ── Rule profile (LintAdvisor.parseReply: JSON) ──────────────────────

    private fun ruleProfile(user: String): String {
        val rules = section(user, "## Built-in rules (id · title · severity · the lint it follows)").map { it.split(" · ") }
        val files = mutableListOf<Triple<String, String, MutableList<Pair<Int, String>>>>()
        for (raw in user.substringAfter("\n## Files\n", "").lines()) {
            FILE_HEADING.matchEntire(raw)?.let { files += Triple(it.groupValues[1], it.groupValues[2], mutableListOf()) }
            Regex("^L(\\d+)  (.*)$").matchEntire(raw)?.let { m -> files.lastOrNull()?.third?.add(m.groupValues[1].toInt() to m.groupValues[2]) }
        }
        val choices = rules.mapNotNull { parts ->
            val key = parts.getOrNull(0) ?: return@mapNotNull null
            val severity = parts.getOrNull(2)
            val name = key.substringAfterLast('/')
            files.firstNotNullOfOrNull { (path, _, lines) ->
                lines.firstOrNull { (_, text) -> text.contains(name, ignoreCase = true) }?.let { path to it }
            }?.let { (path, line) ->
                // What the line sets for this rule: the text just after its name.
                val text = line.second.lowercase().substringAfter(name.lowercase()).take(20)
                val action = when {
                    listOf("off", "false", "disable", "ignore", "\"0\"", ": 0").any { it in text } -> "off"
                    "error" in text -> "blocker"
                    "warn" in text -> "concern"
                    else -> "nit"
                }
                if (action == severity) null
                else mapOf("rule" to key, "action" to action, "file" to path, "line" to line.first,
                    "why" to "$path line ${line.first} sets ${quote(line.second)} for $name.")
            }
        }
        val conventions = files.filter { it.second == "Project notes" }.flatMap { (path, _, lines) ->
            lines.filter { (_, t) -> Regex("^\\s*[-*] \\S").containsMatchIn(t) && t.length > 12 }.map { (n, t) ->
                val said = t.trim().removePrefix("-").removePrefix("*").trim()
                mapOf("title" to words(said, 6), "text" to said, "file" to path, "line" to n,
                    "paths" to said.split(Regex("\\s+")).map { it.trim('`', ',', '.') }.filter { '/' in it || '*' in it })
            }
        }.take(8)
        val linters = files.map { it.second }.filter { it != "Project notes" }.distinct()
        return Json.write(mapOf("linters" to linters, "rules" to choices, "conventions" to conventions))
    }

    // ── Custom rule (RuleWriterPrompt.parseRule: JSON) ─────────────────────

    private fun customRule(user: String): String {
        val sentence = section(user, "## The rule, in the reviewer's words").joinToString(" ").trim()
        val counts = section(user, "## Files in the folder, per extension").mapNotNull { line ->
            line.substringBefore(':').takeIf { it.startsWith(".") }
        }
        val match = section(user, "## Lines the rule must match")
        val pass = section(user, "## Lines the rule must not match")
        val token = Regex("`([^`]+)`|\"([^\"]+)\"|'([^']+)'").find(sentence)?.groupValues?.drop(1)?.firstOrNull { it.isNotEmpty() }
            ?: Regex("[A-Za-z_][\\w.]*\\(|\\b\\w+\\.\\w+\\b|\\b[a-z]+[A-Z]\\w*\\b").find(sentence)?.value
            ?: match.firstOrNull()?.let { first ->
                Regex("[\\w.]{3,}").findAll(first).map { it.value }
                    .firstOrNull { w -> match.all { w in it } && pass.none { w in it } }
            }
            ?: sentence.split(Regex("\\W+")).maxByOrNull { it.length }.orEmpty()
        val escaped = token.replace(Regex("[\\\\^$.|?*+()\\[\\]{}]")) { "\\" + it.value }
        val pattern = (if (token.first().isLetterOrDigit()) "\\b" else "") + escaped +
            (if (token.last().isLetterOrDigit()) "\\b" else "")
        val extensions = counts.filter { ext -> sentence.contains(ext, ignoreCase = true) }.ifEmpty { counts.take(1) }
        return Json.write(
            mapOf(
                "id" to "no-" + token.lowercase().replace(Regex("[^a-z0-9]+"), "-").trim('-'),
                "title" to words(sentence, 8).take(80),
                "severity" to "concern",
                "message" to "${quote(token)} matches: $sentence",
                "pattern" to pattern,
                "extensions" to extensions,
                "tests" to if (sentence.contains("test", ignoreCase = true)) null else false,
                "match" to listOf(token),
                "pass" to pass,
            ),
        )
    }

    // ── Retrospective (RetroGenerator.parse: JSON) ──────────────────────

    private fun retro(user: String): String {
        val data = fence(user, "pull-request-data").orEmpty()
        val wanted = Regex("Write only these lists: (.*?)\\. Leave").find(user)?.groupValues?.get(1)?.split(", ").orEmpty()
        class Pattern(val id: String, val tone: String, val title: String, val detail: String)
        val patterns = data.lines().mapNotNull { Regex("^(T\\d+) \\[(\\w+)\\] ([^:]+): (.*)$").matchEntire(it) }
            .map { Pattern(it.groupValues[1], it.groupValues[2], it.groupValues[3], it.groupValues[4]) }
        val login = data.lines().firstNotNullOfOrNull { Regex("^P\\d+ (\\S+):").find(it)?.groupValues?.get(1) }
        val pull = data.lines().firstNotNullOfOrNull { Regex("^(R\\d+) \"").find(it)?.groupValues?.get(1) }
        fun toned(vararg tones: String) = patterns.filter { it.tone in tones }.ifEmpty { patterns }.take(4)
        val lists = wanted.associateWith { name ->
            when (name) {
                "well" -> toned("good").map { mapOf("title" to words(it.title, 8), "detail" to it.detail, "cites" to listOf(it.id)) }
                "notWell" -> toned("bad", "neutral").map { mapOf("title" to words(it.title, 8), "detail" to it.detail, "cites" to listOf(it.id)) }
                "insights" -> patterns.windowed(2, 2, partialWindows = true).take(4).map { pair ->
                    mapOf("title" to words(pair.joinToString(" and ") { it.title }, 8),
                        "detail" to pair.joinToString(" ") { it.detail },
                        "why" to "The data behind ${pair.first().title.lowercase()} points that way: ${pair.last().detail}",
                        "cites" to pair.map { it.id })
                }
                else -> toned("bad", "neutral").map {
                    mapOf("title" to words("Work on ${it.title.lowercase()}", 8),
                        "detail" to "Take one step on this next window: ${it.detail}",
                        "owner" to login, "cites" to listOfNotNull(it.id, pull))
                }
            }
        }
        return Json.write(lists)
    }

    // ── Static-analysis triage (VerdictPrompter.parseVerdicts: JSON) ────

    private fun verdicts(user: String): String {
        val asked = Regex("### (F\\d+)\n<untrusted-data label=\"file:([^\"]*)\">\n(.*?)\n</untrusted-data>", RegexOption.DOT_MATCHES_ALL)
        val out = asked.findAll(user).mapNotNull { m ->
            val body = m.groupValues[3].lines()
            val rule = body.first().substringBefore(" · ")
            val lineNo = Regex("line h(\\d+)").find(body.first())?.groupValues?.get(1)?.toIntOrNull() ?: return@mapNotNull null
            val shown = body.firstOrNull { Regex("^[+ ] h$lineNo  ").containsMatchIn(it) } ?: return@mapNotNull null
            val text = shown.substringAfter("h$lineNo  ")
            val verdict = when {
                Regex("(^|/)(test|tests|__tests__)/|Test\\.|_test\\.").containsMatchIn(m.groupValues[2]) -> "not_real"
                shown.startsWith("+") -> "real"
                else -> "unsure"
            }
            val why = when (verdict) {
                "not_real" -> "${m.groupValues[2]} is test code, where ${quote(text, 40)} is expected."
                "real" -> "This change adds ${quote(text, 40)}, which $rule flags."
                else -> "${quote(text, 40)} was not added here; what it guards is not shown."
            }
            mapOf("id" to m.groupValues[1], "verdict" to verdict, "why" to why, "line" to "h$lineNo")
        }.toList()
        return Json.write(mapOf("verdicts" to out))
    }

    // ── Briefing captions (BriefingCaptions.parseCaptions: JSON) ────────

    private fun captions(user: String): String {
        val files = diff(fence(user, "diff")).associateBy { it.path }
        val stops = fence(user, "change-stops").orEmpty().lines().mapNotNull { line ->
            val id = line.substringBefore(" · ")
            val title = line.substringAfter(" · ").substringAfter(" · ").substringBeforeLast(" · files: ")
            val shown = line.substringAfterLast(" · files: ").split(", ").firstNotNullOfOrNull { files[it] }
            val anchor = shown?.anchor ?: return@mapNotNull null
            mapOf("id" to id, "file" to shown.path, "line" to anchor.ref,
                "caption" to "$title: ${if (anchor.side == "base") "drops" else "brings in"} ${quote(anchor.text)}".take(160))
        }
        return Json.write(mapOf("stops" to stops))
    }

    // ── Sneak steps (SneakStepsPrompt.parseReply: JSON) ─────────────────────

    private fun sneakSteps(user: String): String {
        val files = diff(fence(user, "diff")).associateBy { it.path }
        val stories = mutableListOf<Pair<String, MutableList<Map<String, String>>>>()
        var inCases = false
        for (line in fence(user, "change-outline").orEmpty().lines()) {
            if (line.startsWith("### Story ")) { stories += line.removePrefix("### Story ").substringBefore(':') to mutableListOf(); inCases = false; continue }
            val steps = stories.lastOrNull()?.second ?: continue
            if (line == "Cases to try:") { inCases = true; continue }
            val chapter = Regex("^\\s*- \\d+\\. (.*?) · (.*?)( · .*)? · files: (.*)$").matchEntire(line)
            val target = when {
                chapter != null -> chapter.groupValues[4].split(", ").firstNotNullOfOrNull { files[it] }
                inCases && line.startsWith("- ") -> steps.firstOrNull()?.get("file")?.let { files[it] }
                else -> null
            }
            val anchor = target?.anchor ?: continue
            val what = chapter?.let { "Use ${it.groupValues[1]} (${it.groupValues[2]})" } ?: "Try ${line.removePrefix("- ")}"
            if (steps.size < 6) steps += mapOf("do" to "$what, reaching ${target.path}",
                "expect" to if (anchor.side == "base") "What ${anchor.ref} did is gone: ${quote(anchor.text)}"
                    else "The code at ${anchor.ref} runs: ${quote(anchor.text)}", "file" to target.path, "line" to anchor.ref)
        }
        return Json.write(mapOf("stories" to stories.filter { it.second.isNotEmpty() }.map { mapOf("id" to it.first, "steps" to it.second) }))
    }

    // ── Review summary (ReviewSummarizer: Markdown text) ─────────────────

    private fun summary(user: String): String {
        val data = fence(user, "review-parts").orEmpty().lines()
        val parts = data.filter { it.startsWith("Part ") }.map { it.substringAfter(": ").substringBefore(". ").trim().trimEnd('.') }
        val total = data.firstNotNullOfOrNull { Regex("^Final retained findings \\((\\d+) total").find(it)?.groupValues?.get(1) }
        val first = data.firstOrNull { Regex("^\\w+ \\S+:\\d+ \\[").containsMatchIn(it) }?.substringBefore(" [")
        val lead = parts.take(2).joinToString("; ").ifEmpty { "The parts of this change were reviewed one by one" }
        val findings = if (first == null) "" else
            " Findings kept inline: ${total ?: "some"}, the first a ${first.substringBefore(' ')} on `${first.substringAfter(' ')}`."
        return "$lead.$findings"
    }

    // ── Review draft (ReviewEngine, ReviewDraftParser: JSON) ─────────────

    /** A reading round with tools and nothing read yet: one read of the first file shown. */
    private fun readFirst(p: AiPrompt): AiMessage? {
        val path = diff(fence(p.user, "diff")).firstOrNull()?.path ?: return null
        val tool = p.toolNames.keys.firstOrNull { it == "read_code" }
            ?: p.toolNames.entries.firstOrNull { "path" in it.value }?.key ?: return null
        val call = ToolExecutionRequest.builder().id("standin-read-${p.callNumber}").name(tool)
            .arguments(Json.write(mapOf("path" to path))).build()
        return AiMessage.builder().text("Reading $path first.").toolExecutionRequests(listOf(call)).build()
    }

    private fun review(p: AiPrompt): String {
        val files = diff(fence(p.user, "diff"))
        val persona = section(p.user, "## Reviewers").firstOrNull()?.removePrefix("- ")?.substringBefore(" (")
        val target = files.firstOrNull { f -> f.lines.any { it.changed } }
        val anchor = target?.anchor
        val comments = if (target == null || anchor == null) emptyList() else listOf(
            mapOf("file" to target.path, "side" to anchor.side, "line" to anchor.number,
                "body" to "${quote(anchor.text)} is ${if (anchor.side == "base") "removed" else "new"} here: what happens " +
                    "when it meets an empty or missing value? A test for that case would settle it.",
                "severity" to "question", "source" to "diff", "persona" to persona),
        )
        val walk = files.flatMap { f ->
            f.lines.groupBy { it.hunk }.map { (hunk, lines) ->
                val commented = f === target && anchor?.hunk == hunk
                mapOf("file" to f.path, "hunk" to hunk, "verdict" to if (commented) "comment" else "skip",
                    "thinking" to "Hunk $hunk of ${f.path}: ${lines.count { it.changed && it.side == "head" }} lines added, " +
                        "${lines.count { it.changed && it.side == "base" }} removed.",
                    "reason" to if (commented) "Asked about ${quote(anchor!!.text, 40)}." else "Tried empty and repeated input on it; nothing shown breaks.")
            }
        }
        val chapters = files.take(12).map { f ->
            mapOf("title" to "Changes to ${f.path.substringAfterLast('/')}", "purpose" to "The edits in ${f.path}.",
                "stops" to f.lines.map { it.hunk }.distinct().map { mapOf("file" to f.path, "hunk" to it) })
        }
        val requirements = fence(p.user, "requirements").orEmpty().lines().mapNotNull { Regex("^(\\S+) \\((\\w+)\\): (.*)$").matchEntire(it) }.map {
            mapOf("id" to it.groupValues[1], "verdict" to "unclear",
                "why" to "Nothing shown decides whether \"${it.groupValues[3]}\" holds; a run through that situation would.")
        }
        val read = if (p.hasToolResults) " I also read what the tools returned." else ""
        val about = files.take(3).joinToString { "`${it.path}`" }.ifEmpty { "nothing" }
        val review = mapOf(
            "summary" to "This part changes $about.$read" + if (comments.isEmpty()) "" else " One question inline.",
            "verdict" to "comment", "comments" to comments, "walk" to walk, "chapters" to chapters,
        ) + if (requirements.isEmpty()) emptyMap() else mapOf("requirements" to requirements)
        return Json.write(review)
    }
}
