/*
 * Defines the analyzers that ship with the review and two shared steps. match runs pattern rules
 * over each file's changed lines. profiled filters and re-grades findings through the request's
 * rule source by "analyzer/rule" keys. Patterns uses both steps. CustomRulesAnalyzer uses match
 * only, so its findings skip the disabled set and severity overrides. ruleInfos builds the same
 * keys the findings carry, so catalog entries and findings line up.
 */
package app.review

import com.altatix.staticanalysis.AnalyzerFinding
import com.altatix.staticanalysis.RuleInfo
import com.altatix.staticanalysis.pattern.PatternRule

/** The analyzers that come with the review: the built-in line patterns and the two file checks. */
object BuiltInAnalyzers {

    /**
     * Each call builds new analyzer instances; Patterns gets the fixed built-in rule list.
     */
    fun all(): List<AnalyzerSpec> = listOf(Patterns(builtInRules), IgnoredFile(), BinaryFile())

    /** The catalog entries of the built-in rules, keyed "analyzer/rule" as findings are. */
    fun ruleInfos(): List<RuleInfo> =
        builtInRules.map { RuleInfo("${Patterns.ID}/${it.id}", it.title, it.severity, Patterns.NAME) } +
            RuleInfo("${IgnoredFile.ID}/ignored", "File the repository ignores", "concern", IgnoredFile.NAME) +
            RuleInfo("${BinaryFile.ID}/binary", "Binary file in the change", "question", BinaryFile.NAME)

    /**
     * These ids become the second half of the "patterns/<id>" keys used by profiled and ruleInfos,
     * so renaming one leaves any disabled or override entry for the old key with no effect.
     */
    private val builtInRules = listOf(
        PatternRule("todo", "Leftover TODO", "nit", Regex("""\b(TODO|FIXME|XXX)\b"""),
            "A TODO, FIXME or XXX marker is left in the code."),
        PatternRule("debug-print", "Debug output", "nit",
            Regex("""(\bconsole\.log|\bSystem\.(out|err)\.print(ln)?|\bprintln|^\s*print)\s*\("""),
            "Output written straight to the console; use the project's logger or remove it.",
            tests = false),
        PatternRule("hardcoded-secret", "Hard-coded secret", "blocker",
            Regex("""(?i)\b(password|passwd|secret|api[_-]?key|access[_-]?token)\b\s*[:=]\s*["'][^"'\s]{6,}["']"""),
            "A credential is written into the source; read it from the environment or a secret store."),
        PatternRule("empty-catch", "Empty catch block", "concern", Regex("""\bcatch\b[^{]*\{\s*}"""),
            "An exception is caught and silently dropped."),
        PatternRule("merge-marker", "Merge conflict marker", "blocker", Regex("""^(<{7}|={7}|>{7})(\s|$)"""),
            "A merge conflict marker is left in the file."),
    )

    /** Applies the rule source: disabled "analyzer/rule" keys are dropped, overridden severities replace their own. */
    internal fun profiled(id: String, request: AnalysisRequest, findings: List<AnalyzerFinding>): List<AnalyzerFinding> {
        val source = request.fileSource
        return findings.filter { "$id/${it.rule}" !in source.disabled }
            .map { f -> source.overrides["$id/${f.rule}"]?.let { f.copy(severity = it) } ?: f }
    }

    /** Runs [rules] over each file's changed lines. */
    internal fun match(id: String, rules: List<PatternRule>, request: AnalysisRequest): List<AnalyzerFinding> =
        request.changedLines.flatMap { file ->
            rules.flatMap { it.findIn(file.path, file.source, id, file.headLines) }
        }

    /** The built-in line patterns. */
    class Patterns(val rules: List<PatternRule>) : AnalyzerSpec {
        override val id = ID
        override val name = NAME

        /**
         * Encodes every rule's id, severity and pattern, so a change to any of them yields
         * different options.
         */
        override fun optionsFor(request: AnalysisRequest): Any =
            rules.joinToString(",") { "${it.id}=${it.severity}:${it.pattern}" }

        override fun analyze(request: AnalysisRequest): List<AnalyzerFinding> =
            profiled(id, request, match(id, rules, request))

        companion object {
            const val ID = "patterns"
            const val NAME = "Patterns"
        }
    }
}

/** The folder's own pattern rules, the custom rules of its rule source. */
class CustomRulesAnalyzer : AnalyzerSpec {
    override val id = "custom"
    override val name = "Custom rules"

    /**
     * Same encoding as Patterns, over the rule source's custom rules.
     */
    override fun optionsFor(request: AnalysisRequest): Any =
        request.fileSource.custom.joinToString(",") { "${it.id}=${it.severity}:${it.pattern}" }

    /**
     * Findings go through match but not profiled, so disabled keys and severity overrides do not
     * apply to custom rules.
     */
    override fun analyze(request: AnalysisRequest): List<AnalyzerFinding> =
        BuiltInAnalyzers.match(id, request.fileSource.custom, request)
}
