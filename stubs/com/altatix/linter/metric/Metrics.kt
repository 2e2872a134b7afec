// Stand-in for the maker's linter module (com.altatix.linter.metric.Metrics): measures a file's
// source text by simple parsing. Comments and string contents are blanked first; functions are
// found by their declaration keyword and their body by braces, indentation (Python) or "end"
// (Ruby); then each function's length, nesting, parameters and widest condition are measured,
// repeated blocks of lines are found, and each class's methods are grouped by the fields they
// share.
package com.altatix.linter.metric

import com.altatix.sourceparser.Language

object Metrics {

    /** One measured value: [subject] is a function or class name, [line] is 1-based. */
    class Measure(
        val metric: Metric,
        val value: Int,
        val subject: String,
        val line: Int,
        val groups: List<List<String>>? = null,
    )

    fun forSource(language: Language, text: String): List<Measure> = measure(language, text)

    fun measure(language: Language, text: String): List<Measure> {
        val raw = text.split("\n")
        val code = clean(language, raw)
        val functions = findFunctions(language, code)
        val result = ArrayList<Measure>()
        for (fn in functions) {
            result += Measure(Metric.FUNCTION_LINES, fn.end - fn.start + 1, fn.name, fn.start + 1)
            result += Measure(Metric.PARAMETERS, fn.params, fn.name, fn.start + 1)
            result += Measure(Metric.NESTING_DEPTH, nesting(language, code, fn), fn.name, fn.start + 1)
            widestCondition(language, code, fn)?.let { (parts, line) ->
                result += Measure(Metric.CONDITION_PARTS, parts, fn.name, line + 1)
            }
        }
        repeatedLines(code)?.let { (count, line) ->
            result += Measure(Metric.REPEATED_BLOCK_LINES, count, "file", line + 1)
        }
        result += cohesion(language, code, functions)
        return result
    }

    /** Lines of code: lines that hold something besides blanks and comments. */
    fun codeLines(language: Language, text: String): Int =
        clean(language, text.split("\n")).count { it.isNotBlank() }

    private class Fn(val name: String, val start: Int, val end: Int, val params: Int, val bodyStart: Int)

    // ---- cleaning -------------------------------------------------------------------------

    /** The same lines with comments removed and string contents blanked, so brackets in them do not count. */
    private fun clean(language: Language, lines: List<String>): List<String> {
        val out = ArrayList<String>(lines.size)
        var inBlock = false
        var tripleQuote: String? = null
        val hash = language.lineComment == "#"
        for (line in lines) {
            val sb = StringBuilder()
            var i = 0
            var quote: Char? = null
            while (i < line.length) {
                val c = line[i]
                when {
                    inBlock -> if (line.startsWith("*/", i)) { inBlock = false; i++ }
                    tripleQuote != null -> if (line.startsWith(tripleQuote, i)) {
                        sb.append(tripleQuote); i += 2; tripleQuote = null
                    }
                    quote != null -> when (c) {
                        '\\' -> i++
                        quote -> { sb.append(c); quote = null }
                    }
                    hash && c == '#' -> i = line.length
                    !hash && line.startsWith("//", i) -> i = line.length
                    !hash && line.startsWith("/*", i) -> { inBlock = true; i++ }
                    (line.startsWith("\"\"\"", i) || (hash && line.startsWith("'''", i))) -> {
                        tripleQuote = line.substring(i, i + 3); sb.append(tripleQuote); i += 2
                    }
                    c == '"' || c == '\'' || c == '`' -> {
                        // A Kotlin/Java char literal or Rust lifetime is short; treat any quote alike.
                        quote = c; sb.append(c)
                    }
                    else -> sb.append(c)
                }
                i++
            }
            if (quote != null) sb.append(quote)
            out += sb.toString()
        }
        return out
    }

    // ---- functions ------------------------------------------------------------------------

    private val keywords = setOf(
        "if", "for", "while", "switch", "catch", "when", "return", "else", "new", "throw", "sizeof",
        "typeof", "synchronized", "foreach", "using", "lock", "super", "this", "match", "elif",
    )

    private fun headerPattern(language: Language): Regex = when (language) {
        Language.KOTLIN -> Regex("""\bfun\s+(?:<[^>]*>\s*)?(?:[\w.<>?]+\.)?(\w+)\s*\(""")
        Language.GO -> Regex("""\bfunc\s+(?:\([^)]*\)\s*)?(\w+)\s*(?:\[[^\]]*\])?\(""")
        Language.RUST -> Regex("""\bfn\s+(\w+)\s*(?:<[^>]*>)?\s*\(""")
        Language.SWIFT -> Regex("""\bfunc\s+(\w+)\s*(?:<[^>]*>)?\s*\(""")
        Language.PHP -> Regex("""\bfunction\s+&?(\w+)\s*\(""")
        Language.SCALA -> Regex("""\bdef\s+(\w+)\s*(?:\[[^\]]*\])?\s*\(""")
        Language.PYTHON -> Regex("""^[ \t]*(?:async\s+)?def\s+(\w+)\s*\(""", RegexOption.MULTILINE)
        Language.RUBY -> Regex("""^[ \t]*def\s+(?:self\.)?(\w+[?!=]?)""", RegexOption.MULTILINE)
        Language.JAVASCRIPT, Language.TYPESCRIPT, Language.TSX -> Regex(
            """(?:\bfunction\s*\*?\s*(\w+)\s*(?:<[^>]*>)?\s*\(|\b(\w+)\s*[:=]\s*(?:async\s+)?(?:function\s*)?\(|^[ \t]*(?:(?:public|private|protected|static|async|get|set|readonly)\s+)*(\w+)\s*(?:<[^>]*>)?\s*\()""",
            RegexOption.MULTILINE,
        )
        // Java, C#, C, C++, Groovy: a name before "(" that follows a type or modifier.
        else -> Regex("""^[ \t]*(?:[\w<>\[\],.?*&:~]+[ \t]+)+\*?&?(\w+)\s*\(""", RegexOption.MULTILINE)
    }

    private fun findFunctions(language: Language, code: List<String>): List<Fn> {
        val text = code.joinToString("\n")
        val starts = IntArray(code.size)
        var acc = 0
        for ((i, l) in code.withIndex()) { starts[i] = acc; acc += l.length + 1 }
        fun lineOf(offset: Int): Int {
            val i = starts.binarySearch(offset)
            return if (i >= 0) i else -i - 2
        }
        val out = ArrayList<Fn>()
        for (m in headerPattern(language).findAll(text)) {
            val name = m.groupValues.drop(1).firstOrNull { it.isNotEmpty() } ?: continue
            if (name in keywords) continue
            val startLine = lineOf(m.range.first + (m.value.length - m.value.trimStart().length))
            when (language.blocks) {
                "indent" -> out += pythonFunction(code, name, startLine, text, m.range.last)
                "end" -> out += rubyFunction(code, name, startLine, text, m.range.last)
                else -> {
                    val open = m.range.last
                    if (text.getOrNull(open) != '(') continue
                    val close = matching(text, open, '(', ')') ?: continue
                    val params = countParams(text.substring(open + 1, close), language)
                    // The body is the first "{" after the parameters, unless a ";" ends a
                    // declaration first; an expression body ("=" without "{") spans its line.
                    var i = close + 1
                    var body = -1
                    while (i < text.length && i < close + 400) {
                        val c = text[i]
                        if (c == '{') { body = i; break }
                        if (c == ';' || c == '}') break
                        if (c == '=' && text.getOrNull(i + 1) != '>' && language == Language.KOTLIN) break
                        i++
                    }
                    if (body < 0) {
                        // Kotlin "fun f() = expr" or a JS arrow without braces: one statement.
                        if (language == Language.KOTLIN || language.id.startsWith("t") || language == Language.JAVASCRIPT) {
                            val endLine = lineOf(minOf(i, text.length - 1).coerceAtLeast(close))
                            if (text.getOrNull(i) == '=' || text.startsWith("=>", i)) {
                                out += Fn(name, startLine, maxOf(endLine, startLine), params, -1)
                            }
                        }
                        continue
                    }
                    val end = matching(text, body, '{', '}') ?: text.length - 1
                    out += Fn(name, startLine, lineOf(end), params, body)
                }
            }
        }
        // A header regex can match a call inside another function; keep only distinct starts.
        return out.distinctBy { it.start }
    }

    private fun matching(text: String, open: Int, a: Char, b: Char): Int? {
        var depth = 0
        for (i in open until text.length) {
            if (text[i] == a) depth++
            if (text[i] == b) { depth--; if (depth == 0) return i }
        }
        return null
    }

    private fun countParams(list: String, language: Language): Int {
        var depth = 0
        val parts = ArrayList<String>()
        val sb = StringBuilder()
        for (c in list) {
            when (c) {
                '(', '<', '[', '{' -> depth++
                ')', '>', ']', '}' -> depth--
            }
            if (c == ',' && depth == 0) { parts += sb.toString(); sb.clear() } else sb.append(c)
        }
        parts += sb.toString()
        return parts.map { it.trim() }
            .filter { it.isNotEmpty() }
            .filterNot { language == Language.PYTHON && (it == "self" || it == "cls" || it == "*" || it == "/") }
            .size
    }

    private fun indentOf(line: String): Int = line.length - line.trimStart().length

    private fun pythonFunction(code: List<String>, name: String, start: Int, text: String, paren: Int): Fn {
        val close = matching(text, paren, '(', ')')
        val params = close?.let { countParams(text.substring(paren + 1, it), Language.PYTHON) } ?: 0
        val indent = indentOf(code[start])
        var end = start
        // The header may span lines up to its ":"; the body is every deeper-indented line after it.
        var i = start + 1
        while (i < code.size && !code[i - 1].trimEnd().endsWith(":") && i - start < 20) i++
        while (i < code.size) {
            val l = code[i]
            if (l.isNotBlank()) {
                if (indentOf(l) <= indent) break
                end = i
            }
            i++
        }
        return Fn(name, start, end, params, start)
    }

    private val rubyOpener = Regex("""^\s*(if|unless|while|until|for|case|begin|def|class|module)\b|\bdo\b(\s*\|[^|]*\|)?\s*$""")
    private val rubyEnd = Regex("""^\s*end\b""")

    private fun rubyFunction(code: List<String>, name: String, start: Int, text: String, matchEnd: Int): Fn {
        val header = code[start]
        val paramText = header.substringAfter(name, "").trim().removePrefix("(").substringBefore(")")
        val params = paramText.split(',').count { it.isNotBlank() }
        var depth = 0
        var end = start
        for (i in start until code.size) {
            if (rubyOpener.containsMatchIn(code[i])) depth++
            if (rubyEnd.containsMatchIn(code[i])) depth--
            end = i
            if (depth <= 0) break
        }
        return Fn(name, start, end, params, start)
    }

    // ---- nesting and conditions ----------------------------------------------------------

    private val pyOpener = Regex("""^\s*(if|elif|else|for|while|with|try|except|finally|match|case|async\s+for|async\s+with)\b.*:\s*$""")

    private fun nesting(language: Language, code: List<String>, fn: Fn): Int {
        val body = code.subList(fn.start, fn.end + 1)
        return when (language.blocks) {
            "indent" -> {
                val stack = ArrayList<Int>()
                var max = 0
                for (l in body.drop(1)) {
                    if (l.isBlank()) continue
                    val ind = indentOf(l)
                    while (stack.isNotEmpty() && ind <= stack.last()) stack.removeAt(stack.size - 1)
                    if (pyOpener.containsMatchIn(l) && !Regex("""^\s*(elif|else|except|finally)\b""").containsMatchIn(l)) {
                        stack += ind
                        max = maxOf(max, stack.size)
                    } else if (pyOpener.containsMatchIn(l)) {
                        stack += ind
                    }
                }
                max
            }
            "end" -> {
                var depth = 0
                var max = 0
                for (l in body) {
                    if (rubyOpener.containsMatchIn(l)) { depth++; max = maxOf(max, depth) }
                    if (rubyEnd.containsMatchIn(l)) depth--
                }
                (max - 1).coerceAtLeast(0)
            }
            else -> {
                if (fn.bodyStart < 0) return 0
                var depth = 0
                var max = 0
                var started = false
                for (l in body) {
                    for (c in l) {
                        if (c == '{') { depth++; started = true; max = maxOf(max, depth) }
                        if (c == '}') depth--
                    }
                    if (started && depth <= 0) break
                }
                (max - 1).coerceAtLeast(0)
            }
        }
    }

    /** The condition with the most and/or parts in the function, as (parts, 0-based line). */
    private fun widestCondition(language: Language, code: List<String>, fn: Fn): Pair<Int, Int>? {
        val words = language.blocks != "braces"
        val op = if (words) Regex("""\band\b|\bor\b|&&|\|\|""") else Regex("""&&|\|\|""")
        val keyword = if (words) Regex("""^\s*(if|elif|while|unless|until)\b(.*)$""") else Regex("""\b(if|while)\s*\(""")
        var best: Pair<Int, Int>? = null
        val text = code.subList(fn.start, fn.end + 1).joinToString("\n")
        var lineBase = fn.start
        if (words) {
            for ((i, l) in code.subList(fn.start, fn.end + 1).withIndex()) {
                val m = keyword.find(l) ?: continue
                val parts = op.findAll(m.groupValues[2]).count() + 1
                if (best == null || parts > best.first) best = parts to (lineBase + i)
            }
        } else {
            for (m in keyword.findAll(text)) {
                val open = m.range.last
                val close = matching(text, open, '(', ')') ?: continue
                val parts = op.findAll(text.substring(open, close)).count() + 1
                val line = lineBase + text.substring(0, m.range.first).count { it == '\n' }
                if (best == null || parts > best.first) best = parts to line
            }
        }
        return best
    }

    // ---- repeated blocks -----------------------------------------------------------------

    private const val WINDOW = 6

    /** Lines (as significant lines) that repeat an earlier block of [WINDOW] lines, and the first such line. */
    private fun repeatedLines(code: List<String>): Pair<Int, Int>? {
        val significant = code.withIndex()
            .map { (i, l) -> i to l.trim().replace(Regex("\\s+"), " ") }
            .filter { (_, l) -> l.length > 3 }
        if (significant.size < WINDOW * 2) return null
        val firstSeen = HashMap<String, Int>()
        val marked = BooleanArray(significant.size)
        for (start in 0..significant.size - WINDOW) {
            val key = (start until start + WINDOW).joinToString("\n") { significant[it].second }
            val first = firstSeen[key]
            if (first == null) firstSeen[key] = start
            else if (start >= first + WINDOW) for (k in start until start + WINDOW) marked[k] = true
        }
        val count = marked.count { it }
        if (count == 0) return null
        return count to significant[marked.indexOfFirst { it }].first
    }

    // ---- class cohesion ------------------------------------------------------------------

    private val classPattern = Regex("""^[ \t]*(?:[\w@]+[ \t]+)*(?:class|struct|object)\s+(\w+)""", RegexOption.MULTILINE)
    private val declared = Regex("""\b(?:val|var|let|const|private|protected|public|readonly|final|static)\s+(?:[\w<>\[\],?]+\s+)*(\w+)\s*(?:[:=;]|$)""")
    private val memberRef = Regex("""\b(?:this|self)\.(\w+)|@(\w+)""")
    private val identifier = Regex("""[A-Za-z_]\w*""")
    private val constructors = setOf("__init__", "constructor", "init", "initialize", "new")

    private fun cohesion(language: Language, code: List<String>, functions: List<Fn>): List<Measure> {
        val text = code.joinToString("\n")
        val out = ArrayList<Measure>()
        for (m in classPattern.findAll(text)) {
            val startLine = text.substring(0, m.range.first + (m.value.length - m.value.trimStart().length)).count { it == '\n' }
            val endLine = classEnd(language, code, text, startLine, m.range.last) ?: continue
            val methods = functions.filter { it.start > startLine && it.end <= endLine }
                .filter { f -> functions.none { o -> o !== f && o.start > startLine && o.start < f.start && o.end >= f.end } }
            if (methods.size < 2) continue
            val methodLines = methods.flatMap { it.start..it.end }.toSet()
            val fields = HashSet<String>()
            for (i in startLine..endLine) {
                memberRef.findAll(code[i]).forEach { r -> fields += r.groupValues.drop(1).first { it.isNotEmpty() } }
                if (i !in methodLines && i != startLine) declared.findAll(code[i]).forEach { fields += it.groupValues[1] }
            }
            // Constructor parameters declared as properties ("class A(private val b: B)").
            declared.findAll(code[startLine]).forEach { fields += it.groupValues[1] }
            fields -= methods.map { it.name }.toSet()
            // Constructors set every field up, so they would join all groups; they are left out.
            val uses = methods.filterNot { it.name in constructors || it.name == m.groupValues[1] }.associateWith { f ->
                (f.start..f.end).flatMap { i -> identifier.findAll(code[i]).map { it.value } }.toSet().intersect(fields)
            }.filterValues { it.isNotEmpty() }
            if (uses.size < 2) continue
            // Methods that share a field join one group; groups are the connected parts.
            val groups = ArrayList<Pair<MutableSet<String>, MutableList<String>>>()
            for ((f, used) in uses) {
                val touching = groups.filter { g -> g.first.any { it in used } }
                val merged = (mutableSetOf<String>().apply { addAll(used) }) to mutableListOf(f.name)
                for (g in touching) { merged.first += g.first; merged.second += g.second; groups.remove(g) }
                groups += merged
            }
            out += Measure(Metric.CLASS_COHESION, groups.size, m.groupValues[1], startLine + 1,
                groups.map { it.second.sorted() })
        }
        return out
    }

    private fun classEnd(language: Language, code: List<String>, text: String, start: Int, after: Int): Int? =
        when (language.blocks) {
            "indent" -> {
                val indent = indentOf(code[start])
                var end = start
                for (i in start + 1 until code.size) {
                    if (code[i].isBlank()) continue
                    if (indentOf(code[i]) <= indent) break
                    end = i
                }
                end
            }
            "end" -> {
                var depth = 0
                var end: Int? = null
                for (i in start until code.size) {
                    if (rubyOpener.containsMatchIn(code[i])) depth++
                    if (rubyEnd.containsMatchIn(code[i])) depth--
                    if (depth <= 0) { end = i; break }
                }
                end
            }
            else -> {
                // The class body is the first "{" after the name, unless the declaration ends first.
                var i = after
                var open = -1
                var paren = 0
                while (i < text.length) {
                    val c = text[i]
                    if (c == '(') paren++
                    if (c == ')') paren--
                    if (paren == 0 && c == '{') { open = i; break }
                    if (paren == 0 && c == ';') break
                    // A Kotlin class without a body ends with its header line.
                    if (paren == 0 && c == '\n' && language == Language.KOTLIN) {
                        val rest = text.substring(i).trimStart()
                        val line = text.substring(text.lastIndexOf('\n', i - 1) + 1, i).trimEnd()
                        if (!rest.startsWith("{") && !rest.startsWith(":") && !line.endsWith(",") && !line.endsWith(":")) break
                    }
                    i++
                }
                if (open < 0) null else matching(text, open, '{', '}')?.let { e -> text.substring(0, e).count { it == '\n' } }
            }
        }
}
