// Stands in for the symbol table of the host's code index (part of the review engine and code
// index stand-ins): finds the declarations in a source text by simple parsing, with their lines,
// and the places that name them. Used by GitReviewEngine (cases) and GitWorkspace (flow edges).
package app.review.standin

/** One declaration in [file]: `owner.name`, its 1-based lines and its first line as signature. */
internal class Declaration(
    val file: String,
    val owner: String,
    val name: String,
    val kind: String,
    val startLine: Int,
    val endLine: Int,
    val signature: String,
) {
    val qualified: String get() = if (owner.isEmpty()) name else "$owner.$name"

    /** The id the engine and the index both use: `path#Owner.name`. */
    val id: String get() = "$file#$qualified"

    operator fun contains(line: Int): Boolean = line in startLine..endLine
}

/** Finds declarations by language, picked by file extension. */
internal object Declarations {
    private const val MODS =
        "(?:(?:public|private|protected|internal|open|abstract|final|override|static|suspend|inline|data|" +
            "sealed|enum|annotation|inner|export|default|async|pub(?:\\([a-z]+\\))?|const|virtual|operator|" +
            "infix|tailrec|external|value|companion|synchronized|native|unsafe|extern)\\s+)*"
    private val KOTLIN = Regex(
        "^\\s*$MODS(class|interface|object|fun)\\s+(?:<[^>]*>\\s*)?(?:[A-Za-z_][\\w.<>?, ]*\\.)?([A-Za-z_]\\w*)",
    )
    private val JAVA_TYPE = Regex("^\\s*$MODS(class|interface|enum|record|struct)\\s+([A-Za-z_]\\w*)")
    private val JAVA_METHOD = Regex("^\\s*$MODS[\\w<>\\[\\],.? ]+?\\s+([A-Za-z_]\\w*)\\s*\\([^;]*$")
    private val SCRIPT = Regex(
        "^\\s*$MODS(?:(class|function)\\s*\\*?\\s*([A-Za-z_$][\\w$]*)|(?:const|let|var)\\s+([A-Za-z_$][\\w$]*)\\s*=\\s*(?:async\\s*)?(?:function|\\([^)]*\\)\\s*=>|[A-Za-z_$][\\w$]*\\s*=>))",
    )
    private val SCRIPT_METHOD = Regex("^\\s+(?:async\\s+|static\\s+|get\\s+|set\\s+)*([A-Za-z_$][\\w$]*)\\s*\\([^)]*\\)\\s*(?::\\s*[^{=]+)?\\{\\s*$")
    private val PYTHON = Regex("^(\\s*)(?:async\\s+)?(class|def)\\s+([A-Za-z_]\\w*)")
    private val GO = Regex("^\\s*(?:func\\s+(?:\\([^)]*\\)\\s*)?([A-Za-z_]\\w*)|type\\s+([A-Za-z_]\\w*)\\s+(struct|interface))")
    private val RUST = Regex("^\\s*$MODS(fn|struct|enum|trait|impl|mod)\\s+(?:<[^>]*>\\s*)?([A-Za-z_]\\w*)")
    private val NOT_NAMES = setOf("if", "for", "while", "switch", "catch", "return", "new", "else", "when", "do", "try", "synchronized", "function")
    private val CONTAINERS = setOf("class", "interface", "object", "enum", "record", "struct", "trait", "impl", "mod", "type")
    private val CONTINUATIONS = listOf(")", "{", ":", ".", ",", "extends", "implements", "throws", "where", "=>", "->")
    private val SOURCE_EXTENSIONS = setOf(
        "kt", "kts", "java", "cs", "scala", "groovy", "js", "jsx", "mjs", "cjs", "ts", "tsx", "py", "go", "rs",
        "c", "h", "cc", "cpp", "hpp", "swift", "php", "rb",
    )

    /** True for a file the parser reads as source code. */
    fun isSource(path: String): Boolean = path.substringAfterLast('.', "").lowercase() in SOURCE_EXTENSIONS

    /** The declarations of [text], outermost first within each range. */
    fun parse(file: String, text: String): List<Declaration> {
        val ext = file.substringAfterLast('.', "").lowercase()
        if (ext !in SOURCE_EXTENSIONS) return emptyList()
        val lines = text.lines()
        val found = mutableListOf<Triple<Int, String, String>>() // line, kind, name
        for ((index, line) in lines.withIndex()) {
            if (isComment(line)) continue
            val hit: Pair<String, String>? = when (ext) {
                "kt", "kts" -> KOTLIN.find(line)?.let { it.groupValues[1] to it.groupValues[2] }
                "py" -> PYTHON.find(line)?.let { it.groupValues[2] to it.groupValues[3] }
                "go" -> GO.find(line)?.let { m ->
                    if (m.groupValues[1].isNotEmpty()) "func" to m.groupValues[1] else "type" to m.groupValues[2]
                }
                "rs" -> RUST.find(line)?.let { it.groupValues[1] to it.groupValues[2] }
                "js", "jsx", "mjs", "cjs", "ts", "tsx" ->
                    SCRIPT.find(line)?.let { m ->
                        if (m.groupValues[1].isNotEmpty()) m.groupValues[1] to m.groupValues[2] else "function" to m.groupValues[3]
                    } ?: SCRIPT_METHOD.find(line)?.let { "method" to it.groupValues[1] }
                else -> JAVA_TYPE.find(line)?.let { it.groupValues[1] to it.groupValues[2] }
                    ?: JAVA_METHOD.find(line)?.let { "method" to it.groupValues[1] }
            }
            if (hit != null && hit.second.isNotEmpty() && hit.second !in NOT_NAMES) {
                found += Triple(index + 1, hit.first, hit.second)
            }
        }
        val ranges = found.map { (start, kind, name) ->
            val end = if (ext == "py") indentEnd(lines, start) else braceEnd(lines, start)
            Triple(start, end, kind to name)
        }
        return ranges.map { (start, end, kindName) ->
            // The owner is the innermost container whose lines hold this declaration.
            val owner = ranges
                .filter { (s, e, kn) -> kn.first in CONTAINERS && s < start && e >= end }
                .maxByOrNull { it.first }
                ?.third?.second
                .orEmpty()
            Declaration(file, owner, kindName.second, kindName.first, start, end, lines[start - 1].trim())
        }
    }

    /** The innermost declaration holding [line], or `null`. */
    fun innermost(declarations: List<Declaration>, line: Int): Declaration? =
        declarations.filter { line in it }.minByOrNull { it.endLine - it.startLine }

    /** True for a blank line or one that only holds a comment. */
    fun isComment(line: String): Boolean {
        val t = line.trim()
        return t.isEmpty() || t.startsWith("//") || t.startsWith("#") || t.startsWith("/*") ||
            t.startsWith("*") || t.startsWith("--") || t.startsWith("\"\"\"")
    }

    /** Whether [text] names [name] as a whole word. */
    fun mentions(text: String, name: String): Boolean = Regex("\\b${Regex.escape(name)}\\b").containsMatchIn(text)

    /** Whether [text] calls [name]: the name followed by an opening parenthesis. */
    fun calls(text: String, name: String): Boolean = Regex("\\b${Regex.escape(name)}\\s*\\(").containsMatchIn(text)

    /** The last line of a brace block starting at [start]; the declaration's own lines when no block opens. */
    private fun braceEnd(lines: List<String>, start: Int): Int {
        var depth = 0
        var opened = false
        var index = start - 1
        while (index < lines.size) {
            val line = stripStrings(lines[index])
            if (!opened && index > start - 1) {
                // Before a block opens, a line only belongs to the declaration when it continues
                // its header (parameters, supertypes); otherwise the declaration had no body.
                val prev = stripStrings(lines[index - 1]).trim()
                val cur = line.trim()
                val continues = prev.endsWith("(") || prev.endsWith(",") || prev.endsWith(":") ||
                    CONTINUATIONS.any { cur.startsWith(it) }
                if (!continues) return index
            }
            for (ch in line) {
                if (ch == '{') { depth++; opened = true }
                if (ch == '}') depth--
            }
            if (opened && depth <= 0) return index + 1
            if (!opened && index == start - 1 && (line.trimEnd().endsWith(";") || ("=" in line && "{" !in line))) {
                return start
            }
            index++
        }
        return if (opened) lines.size else start
    }

    /** The last non-blank line indented deeper than the declaration at [start]. */
    private fun indentEnd(lines: List<String>, start: Int): Int {
        val indent = lines[start - 1].takeWhile { it == ' ' || it == '\t' }.length
        var end = start
        for (index in start until lines.size) {
            val line = lines[index]
            if (line.isBlank()) continue
            if (line.takeWhile { it == ' ' || it == '\t' }.length <= indent) break
            end = index + 1
        }
        return end
    }

    /** [line] without string and char literals and without a trailing `//` comment. */
    private fun stripStrings(line: String): String =
        line.replace(Regex("\"(?:\\\\.|[^\"\\\\])*\"|'(?:\\\\.|[^'\\\\])*'"), "\"\"").substringBefore("//")
}
