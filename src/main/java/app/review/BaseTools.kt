/*
 * Builds the agent's reading tools over the open folder and the review engine. FolderFiles is the
 * shared file layer: it lists the folder's files, resolves paths that stay inside it and reads
 * their text lines. A single regular expression then scans those lines for declarations. The
 * search, symbol, outline, reference and class tools rest on these two pieces, while read_change
 * asks the ReviewClient for a diff and renders its hunks. Every tool answers with a ToolResponse,
 * even for a missing argument or no open folder, rather than throwing.
 */
package app.review

import dev.langchain4j.model.chat.request.json.JsonObjectSchema
import tools.jackson.databind.JsonNode
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.isDirectory
import kotlin.io.path.isRegularFile
import kotlin.io.path.name
import kotlin.io.path.readBytes

/**
 * The review agent's reading tools over the open folder: search the code, find a declaration,
 * outline a file, read lines, find who calls a name or what it calls, describe a class, and read
 * both revisions of a changed file. Files are read from disk under the folder; the change is read
 * through the review engine.
 */
object BaseTools {
    /**
     * The folder is read through a lambda, so each call sees the workspace's current path rather
     * than the one at creation.
     */
    fun create(workspace: Workspace, client: ReviewClient, diagramLoader: DiagramLoader): List<AgentTool> {
        val files = FolderFiles { workspace.path }
        return listOf(
            SearchCode(files),
            FindSymbol(files),
            OutlineFile(files),
            ReadCode(files),
            FindReferences(files),
            DescribeClass(files),
            ReadChange(client),
        )
    }

    /** A declaration found in a file: its kind, its name, its 1-based line and its indent. */
    private class Declaration(val file: String, val line: Int, val kind: String, val name: String, val indent: Int, val text: String)

    /**
     * Group 1 is the indent, group 2 the kind and group 3 the name. Leading annotations and
     * modifiers, a generic list and a receiver are skipped. For "  override suspend fun Foo.bar(x:
     * Int)" it gives indent 2, kind fun and name bar. Only the first declaration on a line is
     * found, matched from the line start.
     */
    private val DECLARATION = Regex(
        "^(\\s*)(?:@\\w+(?:\\([^)]*\\))?\\s+)*(?:(?:public|private|protected|internal|open|abstract|sealed|data|inline|value|static|final|export|default|async|override|suspend|const|companion|annotation|inner|lateinit|synchronized)\\s+)*" +
            "(class|interface|object|fun|def|function|val|var|struct|enum|trait|type|record|func|fn)\\s+(?:<[^>]*>\\s*)?(?:[A-Za-z_][\\w.]*\\.)?([A-Za-z_]\\w*)",
    )
    /**
     * The kinds describe_class accepts, so a function that shares a type's name is passed over.
     */
    private val TYPE_KINDS = setOf("class", "interface", "object", "struct", "enum", "trait", "record", "type")
    /**
     * Tools collect one hit beyond this cap only to know whether to say that more matches exist.
     */
    private const val MAX_HITS = 50

    /** The folder's text files, read from disk; hidden and build folders are skipped. */
    private class FolderFiles(private val root: () -> Path?) {
        /**
         * Absolute and normalized so that resolve's startsWith check compares like with like.
         */
        fun root(): Path? = root.invoke()?.toAbsolutePath()?.normalize()

        fun list(under: String? = null): List<String> {
            val base = root() ?: return emptyList()
            // A subfolder narrows the walk; a file, a missing path or a path outside the folder
            // walks the whole folder.
            val start = under?.let { resolve(it) }?.takeIf { it.isDirectory() } ?: base
            // Every segment relative to the folder is checked, so files inside .git or any nested
            // build folder are skipped. The 20,000-file cap applies in walk order, before the
            // sort.
            return Files.walk(start).use { paths ->
                paths.filter { path -> path.isRegularFile() && base.relativize(path).none { it.name.startsWith(".") || it.name in SKIPPED } }
                    .limit(MAX_FILES)
                    .map { base.relativize(it).toString().replace('\\', '/') }
                    .toList()
            }.sorted()
        }

        /** The path under the folder, or null for one outside it. */
        fun resolve(path: String): Path? {
            val base = root() ?: return null
            // A leading slash is dropped so "/src/A.kt" reads as relative, and normalize folds
            // ".." segments before the check.
            val resolved = base.resolve(path.trim().removePrefix("/")).normalize()
            // Rejects any path that escapes the folder: with the folder /r, "../etc" resolves to
            // /etc and gives null.
            return resolved.takeIf { it.startsWith(base) }
        }

        /** The file's lines, or null for a missing, large or binary file. */
        fun lines(path: String): List<String>? {
            val file = resolve(path)?.takeIf { it.isRegularFile() } ?: return null
            // Files over 1,000,000 bytes are not read at all.
            if (Files.size(file) > MAX_BYTES) return null
            val bytes = file.readBytes()
            // A zero byte among the first 8,000 bytes marks the file as binary.
            if (bytes.take(8_000).any { it == 0.toByte() }) return null
            // Decoded as UTF-8; lines splits on LF, CRLF and CR.
            return String(bytes, Charsets.UTF_8).lines()
        }

        /**
         * Scans every line with DECLARATION and numbers lines from 1; an unreadable file has no
         * declarations.
         */
        fun declarations(path: String): List<Declaration> =
            lines(path).orEmpty().mapIndexedNotNull { i, text ->
                DECLARATION.find(text)?.let { m ->
                    Declaration(path, i + 1, m.groupValues[2], m.groupValues[3], m.groupValues[1].length, text.trim())
                }
            }

        fun findDeclarations(symbol: String): List<Declaration> {
            // Qualifiers and a call suffix are cut, so "ReviewPlan.create()" looks for create.
            // Every listed file is read and scanned, so the cost grows with the folder.
            val name = symbol.trim().substringAfterLast('.').substringBefore('(')
            return list().flatMap { file -> declarations(file).filter { it.name == name } }
        }

        private companion object {
            val SKIPPED = setOf("node_modules", "target", "build", "out", "dist")
            const val MAX_FILES = 20_000L
            const val MAX_BYTES = 1_000_000L
        }
    }

    /**
     * Internal so that other tools, such as describe_impact, answer a missing argument the same
     * way.
     */
    internal fun missing(what: String) = ToolResponse("Give $what.", summary = "Missing argument")

    internal fun noFolder() = ToolResponse("No folder is open.", summary = "No folder")

    private class SearchCode(private val files: FolderFiles) : AgentTool {
        override val name = "search_code"
        override val title = "search the code"
        override val description = "Searches the folder's files for a text or a regular expression; answers file:line and the line."
        override val schema: JsonObjectSchema = JsonObjectSchema.builder()
            .addStringProperty("query", "The text or regular expression to find.")
            .addStringProperty("path", "Only under this folder or file. Leave out for the whole folder.")
            .required("query")
            .build()

        override suspend fun execute(arguments: JsonNode, invocation: ToolInvocation): ToolResponse {
            val query = JsonArguments.stringOrNull(arguments, "query") ?: return missing("a query")
            // Checked before searching so a closed folder gets its own answer instead of "No
            // match".
            files.root() ?: return noFolder()
            // Text that is not a valid regular expression, such as "foo(", is searched literally.
            val pattern = runCatching { Regex(query) }.getOrElse { Regex(Regex.escape(query)) }
            val under = JsonArguments.stringOrNull(arguments, "path")
            // A path naming a file searches only that file. Any other path goes to list, which
            // walks the subfolder or falls back to the whole folder.
            val scope = under?.let { path -> files.resolve(path)?.takeIf { it.isRegularFile() }?.let { listOf(path) } }
                ?: files.list(under)
            // The sequence is lazy, so files are read only until 51 hits are found; each line is
            // trimmed and cut to 200 characters.
            val hits = scope.asSequence().flatMap { file ->
                files.lines(file).orEmpty().asSequence().mapIndexedNotNull { i, line ->
                    if (pattern.containsMatchIn(line)) "$file:${i + 1}: ${line.trim().take(200)}" else null
                }
            }.take(MAX_HITS + 1).toList()
            if (hits.isEmpty()) return ToolResponse("No match for `$query`.", summary = "No match")
            val more = if (hits.size > MAX_HITS) "\n(more matches: narrow the query or the path)" else ""
            // The summary never reports more than 50, even when the note says more matches exist.
            return ToolResponse(hits.take(MAX_HITS).joinToString("\n") + more, summary = "${hits.size.coerceAtMost(MAX_HITS)} matches")
        }
    }

    private class FindSymbol(private val files: FolderFiles) : AgentTool {
        override val name = "find_symbol"
        override val title = "find a declaration"
        override val description = "Finds where a class, function or value is declared; answers file:line, its kind and the declaring line."
        override val schema: JsonObjectSchema = JsonObjectSchema.builder()
            .addStringProperty("symbol", "The name, e.g. ReviewPlan or createPlan.")
            .required("symbol")
            .build()

        override suspend fun execute(arguments: JsonNode, invocation: ToolInvocation): ToolResponse {
            val symbol = JsonArguments.stringOrNull(arguments, "symbol") ?: return missing("a symbol")
            files.root() ?: return noFolder()
            // An exact name match on the scanner's declarations, across every file.
            val found = files.findDeclarations(symbol)
            if (found.isEmpty()) return ToolResponse("No declaration of $symbol.", summary = "Not found")
            // At most 50 lines are listed, but the summary counts every declaration found.
            return ToolResponse(
                found.take(MAX_HITS).joinToString("\n") { "${it.file}:${it.line}: ${it.kind} ${it.name} — ${it.text.take(160)}" },
                summary = "${found.size} declarations",
            )
        }
    }

    private class OutlineFile(private val files: FolderFiles) : AgentTool {
        override val name = "outline_file"
        override val title = "outline a file"
        override val description = "Lists a file's declarations with their lines, indented by nesting."
        override val schema: JsonObjectSchema = JsonObjectSchema.builder()
            .addStringProperty("path", "The file, relative to the folder.")
            .required("path")
            .build()

        override suspend fun execute(arguments: JsonNode, invocation: ToolInvocation): ToolResponse {
            val path = JsonArguments.stringOrNull(arguments, "path") ?: return missing("a path")
            files.root() ?: return noFolder()
            // Missing, outside, oversized and binary files all get the same answer.
            val lines = files.lines(path) ?: return ToolResponse("No readable file $path.", summary = "No file")
            val outline = files.declarations(path)
            if (outline.isEmpty()) return ToolResponse("$path: ${lines.size} lines, no declarations found.", summary = "No declarations")
            return ToolResponse(
                "$path (${lines.size} lines)\n" + outline.joinToString("\n") { " ".repeat(it.indent) + "${it.line}: ${it.kind} ${it.name}" },
                summary = "${outline.size} declarations",
            )
        }
    }

    private class ReadCode(private val files: FolderFiles) : AgentTool {
        override val name = "read_code"
        override val title = "read lines of a file"
        override val description = "Reads a file's lines as they are on disk, numbered; up to $MAX_LINES lines a call."
        override val schema: JsonObjectSchema = JsonObjectSchema.builder()
            .addStringProperty("path", "The file, relative to the folder.")
            .addIntegerProperty("start_line", "The first line, from 1.")
            .addIntegerProperty("end_line", "The last line.")
            .required("path")
            .build()

        override suspend fun execute(arguments: JsonNode, invocation: ToolInvocation): ToolResponse {
            val path = JsonArguments.stringOrNull(arguments, "path") ?: return missing("a path")
            files.root() ?: return noFolder()
            val lines = files.lines(path) ?: return ToolResponse("No readable file $path.", summary = "No file")
            // Clamped to 1..size, and to 1 for an empty file as well.
            val start = (JsonArguments.intOrNull(arguments, "start_line") ?: 1).coerceIn(1, lines.size.coerceAtLeast(1))
            // With no end_line, a call reads 250 lines from start.
            val asked = JsonArguments.intOrNull(arguments, "end_line") ?: (start + MAX_LINES - 1)
            val end = asked.coerceIn(start, minOf(lines.size, start + MAX_LINES - 1).coerceAtLeast(start))
            // For an empty file, start and end are both 1, and the filter leaves the body empty.
            val body = (start..end).filter { it <= lines.size }.joinToString("\n") { "$it| ${lines[it - 1]}" }
            val rest = if (end < lines.size) "\n(${lines.size - end} more lines; ask from start_line=${end + 1})" else ""
            return ToolResponse("$path $start-$end of ${lines.size}\n$body$rest", summary = "Lines $start-$end")
        }

        private companion object {
            const val MAX_LINES = 250
        }
    }

    private class FindReferences(private val files: FolderFiles) : AgentTool {
        override val name = "find_references"
        override val title = "find callers or callees"
        override val description =
            "With direction callers (the default): the lines that use a name, outside its declarations. " +
                "With direction callees: the names a function's body calls."
        override val schema: JsonObjectSchema = JsonObjectSchema.builder()
            .addStringProperty("symbol", "The function, class or value name.")
            .addEnumProperty("direction", listOf("callers", "callees"), "Who uses it, or what it calls.")
            .required("symbol")
            .build()

        override suspend fun execute(arguments: JsonNode, invocation: ToolInvocation): ToolResponse {
            // A qualified name is cut to its last part before either search.
            val symbol = JsonArguments.stringOrNull(arguments, "symbol")?.substringAfterLast('.') ?: return missing("a symbol")
            files.root() ?: return noFolder()
            // Any direction other than callees, including none, lists callers.
            return if (JsonArguments.stringOrNull(arguments, "direction") == "callees") callees(symbol) else callers(symbol)
        }

        private fun callers(symbol: String): ToolResponse {
            // A whole-word match, so searching for plan skips planner.
            val word = Regex("\\b${Regex.escape(symbol)}\\b")
            val hits = files.list().asSequence().flatMap { file ->
                val declared = files.declarations(file).filter { it.name == symbol }.map { it.line }.toSet()
                files.lines(file).orEmpty().asSequence().mapIndexedNotNull { i, line ->
                    if (i + 1 !in declared && word.containsMatchIn(line)) "$file:${i + 1}: ${line.trim().take(200)}" else null
                }
            }.take(MAX_HITS + 1).toList()
            if (hits.isEmpty()) return ToolResponse("Nothing uses $symbol.", summary = "No callers")
            return ToolResponse(hits.take(MAX_HITS).joinToString("\n"), summary = "${hits.size.coerceAtMost(MAX_HITS)} uses")
        }

        private fun callees(symbol: String): ToolResponse {
            val found = files.findDeclarations(symbol)
            if (found.isEmpty()) return ToolResponse("No declaration of $symbol.", summary = "Not found")
            // Any identifier followed by an opening parenthesis counts as a call.
            val call = Regex("\\b([A-Za-z_]\\w*)\\s*\\(")
            // Only the first three declarations of the name are described.
            val text = found.take(3).joinToString("\n") { decl ->
                val body = bodyOf(files, decl)
                // The declaring line is skipped so that the name and parameters are not read as
                // calls. Keywords and the name itself, as in recursion, are dropped.
                val called = body.drop(1).flatMap { line -> call.findAll(line).map { it.groupValues[1] } }
                    .filter { it !in KEYWORDS && it != symbol }.distinct()
                "${decl.file}:${decl.line} ${decl.kind} ${decl.name} calls: " + called.joinToString().ifEmpty { "nothing" }
            }
            return ToolResponse(text, summary = "Callees of $symbol")
        }

        private companion object {
            val KEYWORDS = setOf("if", "for", "while", "when", "switch", "catch", "return", "fun", "function", "def", "super", "this", "synchronized")
        }
    }

    private class DescribeClass(private val files: FolderFiles) : AgentTool {
        override val name = "describe_class"
        override val title = "describe a class"
        override val description = "Shows a class's documentation, declaration and members."
        override val schema: JsonObjectSchema = JsonObjectSchema.builder()
            .addStringProperty("symbol", "The class, interface or object name.")
            .required("symbol")
            .build()

        override suspend fun execute(arguments: JsonNode, invocation: ToolInvocation): ToolResponse {
            val symbol = JsonArguments.stringOrNull(arguments, "symbol") ?: return missing("a symbol")
            files.root() ?: return noFolder()
            // The first declaration whose kind is a type, in sorted file order; a function with
            // the same name is skipped.
            val decl = files.findDeclarations(symbol).firstOrNull { it.kind in TYPE_KINDS }
                ?: return ToolResponse("No class named $symbol.", summary = "Not found")
            val lines = files.lines(decl.file).orEmpty()
            // The comment block right above the declaration.
            val doc = (decl.line - 2 downTo 0).asSequence()
                .map { lines[it] }
                .takeWhile { it.trim().let { t -> t.startsWith("*") || t.startsWith("/*") || t.startsWith("//") || t.startsWith("#") || t.startsWith("@") } }
                .toList().asReversed()
            val body = bodyOf(files, decl)
            // Members are the deeper-indented declarations inside the body's line span, so a
            // one-line body leaves none.
            val members = files.declarations(decl.file)
                .filter { it.line > decl.line && it.line < decl.line + body.size && it.indent > decl.indent }
            val text = buildString {
                appendLine("${decl.file}:${decl.line}")
                doc.forEach { appendLine(it.trim()) }
                appendLine(decl.text)
                if (members.isEmpty()) appendLine("(no members found)")
                // Up to 80 members are shown; the summary still counts all of them.
                members.take(80).forEach { appendLine("  ${it.line}: ${it.text.take(160)}") }
            }.trimEnd()
            return ToolResponse(text, summary = "${members.size} members")
        }
    }

    /** The declaration's lines up to its closing brace, or to the next line indented no deeper. */
    private fun bodyOf(files: FolderFiles, decl: Declaration): List<String> {
        val lines = files.lines(decl.file).orEmpty()
        val from = decl.line - 1
        // depth counts every opening brace minus every closing one, including on the declaring
        // line. So "class A {" opens at 1, and the body ends on the line that brings depth back to
        // 0.
        var depth = 0
        var opened = false
        for (i in from until minOf(lines.size, from + 400)) {
            val line = lines[i]
            depth += line.count { it == '{' } - line.count { it == '}' }
            if (line.contains('{')) opened = true
            if (opened && depth <= 0) return lines.subList(from, i + 1)
            // Before any brace, a later non-blank line indented no deeper than the declaration
            // ends the body and is left out. In Python, "def f():" followed by indented lines and
            // then "def g():" ends just before def g.
            if (!opened && i > from && line.isNotBlank() && line.length - line.trimStart().length <= decl.indent) {
                return lines.subList(from, i)
            }
        }
        // When nothing closes within 400 lines, the body is the first 400 lines, or fewer at the
        // end of the file.
        return lines.subList(from, minOf(lines.size, from + 400))
    }

    private class ReadChange(private val client: ReviewClient) : AgentTool {
        override val name = "read_change"
        override val title = "read both revisions of a changed file"
        override val description =
            "Reads a changed file's hunks between the range's base and head, with base (b) and head (h) line numbers."
        override val schema: JsonObjectSchema = JsonObjectSchema.builder()
            .addStringProperty("path", "The changed file, as the diff shows it.")
            .addStringProperty("base", "The range's base, as given in the prompt.")
            .addStringProperty("head", "The range's head, as given in the prompt.")
            .required("path", "base", "head")
            .build()

        override suspend fun execute(arguments: JsonNode, invocation: ToolInvocation): ToolResponse {
            val path = JsonArguments.stringOrNull(arguments, "path") ?: return missing("a path")
            val base = JsonArguments.stringOrNull(arguments, "base") ?: return missing("the base")
            val head = JsonArguments.stringOrNull(arguments, "head") ?: return missing("the head")
            // Only this path's diff is fetched, through the review engine rather than from disk,
            // so both revisions come from the range.
            val diff = client.fetchDiff(base, head, path, null)
            // A null side reads as no lines.
            val baseLines = diff.base?.lines().orEmpty()
            val headLines = diff.head?.lines().orEmpty()
            // Hunks are built from the diff's edits and both sides' line counts; no hunks means
            // the file does not change in the range.
            val hunks = DiffHunks.buildHunks(diff.edits, baseLines.size, headLines.size)
            if (hunks.isEmpty()) return ToolResponse("$path does not change between $base and $head.", summary = "No change")
            return ToolResponse(
                "$path: ${hunks.size} hunks\n" + DiffHunks.renderHunks(hunks, baseLines, headLines, 30_000),
                summary = "${hunks.size} hunks",
            )
        }
    }
}
