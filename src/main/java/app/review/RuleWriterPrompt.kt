package app.review

import com.altatix.ai.ModelJson
import com.altatix.linter.LintRule
import com.altatix.linter.RuleExamples
import com.altatix.linter.RuleScope
import tools.jackson.databind.JsonNode

/**
 * The rule writer: asks the model to turn a reviewer's sentence into one regex rule for the
 * folder's linter, and reads its reply back into a [LintRule].
 *
 * A rule's scope is kept as include globs, one `*.ext` glob under any folder per extension; the
 * editor shows and sends extensions (`.kt`). [normalizeInclude] and [includeToExtensions] convert
 * between the two.
 */
object RuleWriterPrompt {

    /** The JSON shape here must match what [parseRule] reads. */
    fun systemPrompt(): String = """
        You write one lint rule for a code reviewer. The rule is a regular expression (Java/Kotlin syntax) that is matched against each line of a file on its own; a line it finds is reported with the rule's message.
        Write the narrowest pattern that catches what the reviewer's sentence describes and nothing else: anchor on the exact call, keyword or literal, and avoid patterns that match empty text or almost every line.
        Limit the rule to the file extensions it is about, taken from the extensions the folder holds. Say "tests": false when test files should be left alone, true when only tests are meant, null for both.
        Severity is one of blocker, concern, question or nit.
        Give a few example lines the pattern must match and a few similar lines it must not match.
        Answer with one JSON object only: {"id":"no-print-debug","title":"short title","severity":"concern","message":"what is wrong and what to do instead, one or two sentences","pattern":"regex","extensions":[".kt"],"tests":false,"match":["a line it catches"],"pass":["a similar line it leaves alone"]}
    """.trimIndent()

    /**
     * The user prompt: the folder's name, the reviewer's sentence, the folder's files per extension
     * (most first) and the reviewer's own example lines.
     */
    fun buildPrompt(
        folder: String,
        sentence: String,
        counts: Map<String, Int>,
        match: List<String>,
        pass: List<String>,
    ): String = buildString {
        appendLine("Folder: $folder")
        appendLine()
        appendLine("## The rule, in the reviewer's words")
        appendLine(sentence)
        appendLine()
        appendLine("## Files in the folder, per extension")
        if (counts.isEmpty()) {
            appendLine("(no indexed files)")
        } else {
            // Most frequent extension first, with ties in alphabetical order, at most 30 lines;
            // {".md"=40, ".kt"=40, ".xml"=3} lists .kt, then .md, then .xml.
            counts.entries
                .sortedWith(compareByDescending<Map.Entry<String, Int>> { it.value }.thenBy { it.key })
                .take(30)
                .forEach { appendLine("${it.key}: ${it.value}") }
        }
        // Blank example lines are dropped, and a section whose lines are all blank is left out
        // along with its heading.
        val matchLines = match.filter { it.isNotBlank() }
        if (matchLines.isNotEmpty()) {
            appendLine()
            appendLine("## Lines the rule must match")
            matchLines.forEach { appendLine(it) }
        }
        val passLines = pass.filter { it.isNotBlank() }
        if (passLines.isNotEmpty()) {
            appendLine()
            appendLine("## Lines the rule must not match")
            passLines.forEach { appendLine(it) }
        }
    }

    /**
     * The rule in the model's reply, or null when the reply holds no JSON object or its pattern is
     * missing or does not compile. The reviewer's examples come before the model's own; the
     * sentence is the reviewer's.
     */
    fun parseRule(reply: String, sentence: String, match: List<String>, pass: List<String>): LintRule? {
        val json = ModelJson.parse(reply)?.takeIf { it.isObject } ?: return null
        // The return inside ifEmpty leaves parseRule, so a missing, null or blank pattern gives
        // null.
        val pattern = json.text("pattern").ifEmpty { return null }
        // A pattern Regex rejects, such as a lone "(", gives null instead of a rule with a check
        // that cannot run.
        val regex = runCatching { Regex(pattern) }.getOrNull() ?: return null
        // Only a JSON boolean sets the tests flag; a string "false" or a missing key leaves it
        // null, which takes both test and non-test files.
        val tests = json["tests"]?.takeIf { it.isBoolean }?.asBoolean()
        // Severity is only lowercased here, and RuleProblemFinder is what reports one outside
        // LintRule.SEVERITIES; title, message and sentence are cut to 80, 400 and 600 characters.
        return LintRule(
            id = slug(json.text("id")),
            title = json.text("title").take(80),
            severity = json.text("severity").lowercase().ifEmpty { "concern" },
            message = json.text("message").take(400),
            check = RegexCheck(regex),
            scope = RuleScope(include = normalizeInclude(json.strings("extensions")), tests = tests),
            examples = RuleExamples(
                match = (match + json.strings("match")).filter { it.isNotBlank() }.distinct(),
                pass = (pass + json.strings("pass")).filter { it.isNotBlank() }.distinct(),
            ),
            sentence = sentence.take(600),
        )
    }

    /**
     * Extensions (`.kt`, `kt`, `*.kt`, or a glob ending in one) as include globs, one `*.ext` glob
     * under any folder per extension, lowercased, in first-seen order. Nothing given means every
     * file.
     */
    fun normalizeInclude(extensions: List<String>): List<String> =
        extensions.map { it.trim().lowercase().substringAfterLast('/').removePrefix("*").removePrefix(".") }
            .filter { it.isNotEmpty() && '*' !in it }
            .distinct()
            .map { "**/*.$it" }

    /** The extensions (`.kt`) that the include globs name by their `*.ext` ending; other globs give none. */
    fun includeToExtensions(include: List<String>): List<String> =
        include.mapNotNull { glob ->
            glob.substringAfterLast('/').removePrefix("*").takeIf { it.startsWith(".") && it.length > 1 && '*' !in it }
        }.distinct()

    /** Lowercase letters, digits and dashes, at most 40 characters; "" when nothing is left. */
    private fun slug(value: String): String =
        value.lowercase().replace(Regex("[^a-z0-9]+"), "-").trim('-').take(40)

    /**
     * A missing key or JSON null gives an empty string, and present values come back trimmed.
     */
    private fun JsonNode.text(name: String): String =
        (this[name]?.takeUnless { it.isNull }?.asString())?.trim().orEmpty()

    /**
     * Only string elements of an array count, each trimmed and dropped when empty, so ["kt", 3, "
     * "] gives ["kt"]; a missing key or a value that is not an array gives an empty list.
     */
    private fun JsonNode.strings(name: String): List<String> =
        this[name]?.takeIf { it.isArray }?.toList()
            ?.mapNotNull { node -> node.takeIf { it.isString }?.asString()?.trim()?.takeIf { it.isNotEmpty() } }
            .orEmpty()
}
