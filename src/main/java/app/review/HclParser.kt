/*
 * Scans Terraform text line by line. parse looks for a line that, once stripComment has run,
 * matches a block header. It then follows the block to its closing brace by counting with
 * braceDelta, and collectRefs records each reference with the attribute it sits under. Heredoc
 * lines are left out of brace counting but still searched for references. Lines outside any header
 * are passed over, and a block that never closes makes parse throw.
 */
package app.review

/**
 * Reads the top-level blocks of a Terraform file: `resource`, `data`, `module` and the others, each
 * with its labels, its lines and the references its body makes to other blocks.
 */
object HclParser {
    /** One top-level block. [line] is its header's line and [endLine] its closing brace's, both 1-based. */
    class Block(
        val kind: String,
        val labels: List<String>,
        val file: String,
        val line: Int,
        val endLine: Int,
        /** Each reference in the body, with the top-level attribute it sits under. */
        val references: List<Pair<String, String>>,
    ) {
        /** How other blocks name this one: `aws_s3_bucket.logs`, `data.aws_ami.ubuntu`, `module.vpc`. */
        val address: String?
            get() = when (kind) {
                "resource" -> labels.takeIf { it.size >= 2 }?.let { "${it[0]}.${it[1]}" }
                "data" -> labels.takeIf { it.size >= 2 }?.let { "data.${it[0]}.${it[1]}" }
                "module" -> labels.firstOrNull()?.let { "module.$it" }
                else -> null
            }
    }

    /**
     * Group 1 is the kind, group 2 the quoted or bare labels, and group 3 whatever follows `{`;
     * e.g. `resource "aws_s3_bucket" "logs" {` gives resource, the two labels and an empty rest.
     */
    private val header = Regex("""^\s*([A-Za-z_][\w-]*)((?:\s+(?:"[^"]*"|[A-Za-z_][\w-]*))*)\s*\{(.*)$""")
    /**
     * A quoted label fills group 1 and a bare word fills group 2.
     */
    private val label = Regex(""""([^"]*)"|([A-Za-z_][\w-]*)""")
    /**
     * Matches data.T.N, module.N, or T.N where T holds an underscore, as in aws_s3_bucket.logs;
     * the lookbehind stops a match starting mid-word or after a dot.
     */
    private val reference = Regex("""(?<![\w.])((?:data\.[A-Za-z_][\w-]*\.[A-Za-z_][\w-]*)|(?:module\.[A-Za-z_][\w-]*)|(?:[a-z][a-z0-9]*_[\w-]+\.[A-Za-z_][\w-]*))""")
    /**
     * A line ending in a heredoc opener such as `<<EOF` or `<<-"EOF"`; group 1 is the word that
     * closes it.
     */
    private val heredoc = Regex("""<<-?\s*"?([A-Za-z_]\w*)"?\s*$""")
    private val nonResourcePrefixes = setOf("var", "local", "each", "count", "path", "self", "terraform")

    /** The blocks of [text], the file at [path]. Throws when the braces do not balance. */
    fun parse(path: String, text: String): List<Block> {
        // Empty lines are kept, so index i is always file line i + 1.
        val lines = text.lines()
        val blocks = mutableListOf<Block>()
        var i = 0
        while (i < lines.size) {
            // Comments are stripped first, so `# resource "a" "b" {` is not taken as a header.
            val match = header.matchEntire(stripComment(lines[i]))
            if (match == null) {
                i++
                continue
            }
            // Example: ` "aws_s3_bucket" "logs"` yields [aws_s3_bucket, logs]; a bare label comes
            // through group 2 when group 1 is empty.
            val labels = label.findAll(match.groupValues[2]).map { it.groupValues[1].ifEmpty { it.groupValues[2] } }.toList()
            val start = i
            var depth = 0
            var attribute = ""
            val refs = mutableListOf<Pair<String, String>>()
            var end = -1
            // Non-null while inside a heredoc; it holds the word whose line ends it.
            var heredocEnd: String? = null
            while (i < lines.size) {
                val raw = lines[i]
                // Heredoc lines are text, so their braces and comment signs are not counted; only
                // a line equal to the terminator once trimmed ends it.
                if (heredocEnd != null) {
                    if (raw.trim() == heredocEnd) heredocEnd = null
                    collectRefs(raw, attribute, refs)
                    i++
                    continue
                }
                val code = stripComment(raw)
                // What follows the header's `{` is body too, as in `resource "a" "b" { x = y.z.id }`.
                val body = if (i == start) match.groupValues[3] else code
                // The attribute is taken only on the header line or at depth 1, so references
                // nested in `tags = { Name = x.y }` stay under tags, and lines opening with `}` or
                // `]` keep the previous name.
                if (i == start || depth == 1) {
                    val name = body.trim().substringBefore('=').substringBefore('{').trim().substringBefore(' ')
                    if (name.isNotEmpty() && !name.startsWith("}") && !name.startsWith("]")) attribute = name
                }
                collectRefs(body, attribute, refs)
                // The whole line is counted, including the header's own `{`, so a multi-line block
                // sits at depth 1 after its header and a one-line block closes at once.
                depth += braceDelta(code)
                // The heredoc starts on the next line; this line's references are already
                // collected.
                heredoc.find(code)?.let { heredocEnd = it.groupValues[1] }
                // Anything after the closing `}` on the same line is not parsed, because scanning
                // resumes on the next line.
                if (depth <= 0) {
                    end = i
                    break
                }
                i++
            }
            // Running out of text with the block open throws IllegalArgumentException naming the
            // header's 1-based line.
            require(end >= 0) { "$path: the block at line ${start + 1} is not closed" }
            blocks += Block(match.groupValues[1], labels, path, start + 1, end + 1, refs)
            i = end + 1
        }
        return blocks
    }

    private fun collectRefs(code: String, attribute: String, into: MutableList<Pair<String, String>>) {
        for (m in reference.findAll(code)) {
            val ref = m.groupValues[1]
            if (ref.substringBefore('.') in nonResourcePrefixes) continue
            into += ref to attribute
        }
    }

    /** Opening minus closing braces outside strings; `${` inside a string does not count. */
    private fun braceDelta(code: String): Int {
        var delta = 0
        var inString = false
        var i = 0
        while (i < code.length) {
            val c = code[i]
            if (inString) {
                // A backslash skips the next character, so an escaped quote does not end the
                // string.
                if (c == '\\') i++ else if (c == '"') inString = false
            } else when (c) {
                '"' -> inString = true
                '{' -> delta++
                '}' -> delta--
            }
            i++
        }
        return delta
    }

    /** The line without a `#` or `//` comment outside strings. */
    private fun stripComment(line: String): String {
        var inString = false
        var i = 0
        while (i < line.length) {
            val c = line[i]
            if (inString) {
                if (c == '\\') i++ else if (c == '"') inString = false
            } else if (c == '"') {
                inString = true
            } else if (c == '#' || (c == '/' && line.getOrNull(i + 1) == '/')) {
                return line.substring(0, i)
            }
            i++
        }
        return line
    }
}
