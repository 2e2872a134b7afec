// Stands in for the maker's schema-diagram module (com.altatix.diagram.schema), which no registry
// serves: reads the CREATE TABLE statements of the SQL files of a folder into tables, columns,
// primary keys and foreign keys.
package com.altatix.diagram.schema

import com.altatix.client.response.DatabaseDiagram

/** The SQL files a schema is read from, grouped by folder. */
interface FileSource {
    /** Folder (`""` at the root) to the paths of the files in it. */
    suspend fun groupByFolder(): Map<String, List<String>>

    suspend fun readFile(path: String): String
}

/** Reads the schema of a folder. */
interface DatabaseManager {
    /** The tables of the files in [folder], or null when the source has no such folder. */
    suspend fun loadDiagram(folder: String): DatabaseDiagram?

    /** The folder whose diagram holds the tables of [path], or null when that file creates no table. */
    suspend fun findTable(path: String): String?
}

class DefaultDatabaseManager(private val source: FileSource) : DatabaseManager {
    override suspend fun loadDiagram(folder: String): DatabaseDiagram? {
        val paths = source.groupByFolder()[folder] ?: return null
        val tables = LinkedHashMap<String, Parsed>()
        for (path in paths) {
            for (table in SqlSchemaReader.read(path, source.readFile(path))) tables.putIfAbsent(table.table.id, table)
        }
        val edges = tables.values.flatMap { parsed ->
            parsed.foreignKeys.map { DatabaseDiagram.Edge(parsed.table.id, it.first, it.second) }
        }
        return DatabaseDiagram(tables.values.map { it.table }, edges)
    }

    override suspend fun findTable(path: String): String? {
        val folder = path.substringBeforeLast('/', "")
        if (source.groupByFolder()[folder]?.contains(path) != true) return null
        return folder.takeIf { SqlSchemaReader.read(path, source.readFile(path)).isNotEmpty() }
    }

    /** One table with its foreign keys: the referenced table's id and the referencing columns. */
    internal class Parsed(val table: DatabaseDiagram.Table, val foreignKeys: List<Pair<String, List<String>>>)
}

/** A small reader of CREATE TABLE statements, enough for a diagram. */
internal object SqlSchemaReader {
    private val createTable = Regex(
        """\bcreate\s+(?:(?:global\s+|local\s+)?(?:temp|temporary)\s+|unlogged\s+)?table\s+(?:if\s+not\s+exists\s+)?((?:[`"\[]?[\w$]+[`"\]]?\s*\.\s*)?[`"\[]?[\w$]+[`"\]]?)\s*\(""",
        RegexOption.IGNORE_CASE,
    )
    private val references = Regex(
        """\breferences\s+((?:[`"\[]?[\w$]+[`"\]]?\s*\.\s*)?[`"\[]?[\w$]+[`"\]]?)""",
        RegexOption.IGNORE_CASE,
    )
    private val constraintWords = setOf(
        "not", "null", "default", "primary", "references", "unique", "check", "constraint", "collate",
        "generated", "auto_increment", "autoincrement", "identity", "on", "comment",
    )

    fun read(path: String, text: String): List<DefaultDatabaseManager.Parsed> {
        val sql = blankComments(text)
        val out = mutableListOf<DefaultDatabaseManager.Parsed>()
        for (match in createTable.findAll(sql)) {
            val open = match.range.last
            val close = closingParen(sql, open) ?: continue
            val name = unquote(match.groupValues[1])
            val line = sql.substring(0, match.range.first).count { it == '\n' } + 1
            out += table(path, name, line, sql.substring(open + 1, close))
        }
        return out
    }

    private fun table(path: String, name: String, line: Int, body: String): DefaultDatabaseManager.Parsed {
        val columns = mutableListOf<DatabaseDiagram.Column>()
        val primaryKey = mutableListOf<String>()
        val foreignKeys = mutableListOf<Pair<String, List<String>>>()
        for (raw in splitTopLevel(body)) {
            var item = raw.trim()
            if (item.isEmpty()) continue
            if (item.startsWith("constraint", ignoreCase = true)) {
                item = item.split(Regex("\\s+"), limit = 3).getOrElse(2) { "" }.trim()
            }
            val lower = item.lowercase()
            when {
                lower.startsWith("primary key") -> primaryKey += columnList(item)
                lower.startsWith("foreign key") -> {
                    val target = references.find(item)?.groupValues?.get(1) ?: continue
                    foreignKeys += tableId(unquote(target)) to columnList(item)
                }
                lower.startsWith("unique") || lower.startsWith("check") || lower.startsWith("index") ||
                    lower.startsWith("key ") || lower.startsWith("exclude") || lower.startsWith("fulltext") -> Unit
                else -> {
                    val tokens = tokens(item)
                    if (tokens.isEmpty()) continue
                    val column = unquote(tokens[0])
                    val typeTokens = tokens.drop(1).takeWhile { it.lowercase() !in constraintWords }
                    val rest = tokens.drop(1 + typeTokens.size).map { it.lowercase() }
                    val isPrimary = rest.windowed(2).any { it == listOf("primary", "key") }
                    if (isPrimary) primaryKey += column
                    val defaultAt = rest.indexOf("default")
                    val default = if (defaultAt >= 0) tokens.getOrNull(1 + typeTokens.size + defaultAt + 1) else null
                    columns += DatabaseDiagram.Column(
                        name = column,
                        type = typeTokens.joinToString(" ").lowercase(),
                        nullable = !isPrimary && rest.windowed(2).none { it == listOf("not", "null") },
                        defaultValue = default,
                    )
                    references.find(item)?.let { foreignKeys += tableId(unquote(it.groupValues[1])) to listOf(column) }
                }
            }
        }
        return DefaultDatabaseManager.Parsed(
            DatabaseDiagram.Table(tableId(name), name, path, line, columns, primaryKey),
            foreignKeys,
        )
    }

    /** Table ids are the names in lower case, so `Users` and `users` are one table. */
    private fun tableId(name: String): String = name.lowercase()

    /** The names inside the first parentheses of [item], unquoted. */
    private fun columnList(item: String): List<String> {
        val open = item.indexOf('(')
        val close = if (open < 0) null else closingParen(item, open)
        if (open < 0 || close == null) return emptyList()
        return item.substring(open + 1, close).split(',').map { unquote(it.trim()) }.filter { it.isNotEmpty() }
    }

    private fun unquote(name: String): String =
        name.split('.').joinToString(".") { it.trim().trim('"', '`', '[', ']') }

    /** Comments become spaces, so offsets and line numbers stay as in the file. */
    private fun blankComments(text: String): String {
        val out = StringBuilder(text)
        var i = 0
        var quote: Char? = null
        while (i < text.length) {
            val c = text[i]
            when {
                quote != null -> if (c == quote) quote = null
                c == '\'' || c == '"' || c == '`' -> quote = c
                c == '-' && text.getOrNull(i + 1) == '-' -> {
                    while (i < text.length && text[i] != '\n') out[i++] = ' '
                    continue
                }
                c == '/' && text.getOrNull(i + 1) == '*' -> {
                    val end = text.indexOf("*/", i + 2).let { if (it < 0) text.length else it + 2 }
                    for (j in i until end) if (text[j] != '\n') out[j] = ' '
                    i = end
                    continue
                }
            }
            i++
        }
        return out.toString()
    }

    private fun closingParen(text: String, open: Int): Int? {
        var depth = 0
        var quote: Char? = null
        for (i in open until text.length) {
            val c = text[i]
            if (quote != null) {
                if (c == quote) quote = null
                continue
            }
            when (c) {
                '\'', '"', '`' -> quote = c
                '(' -> depth++
                ')' -> if (--depth == 0) return i
            }
        }
        return null
    }

    /** Splits at the commas outside parentheses and quotes. */
    private fun splitTopLevel(body: String): List<String> {
        val parts = mutableListOf<String>()
        var depth = 0
        var quote: Char? = null
        var start = 0
        body.forEachIndexed { i, c ->
            if (quote != null) {
                if (c == quote) quote = null
                return@forEachIndexed
            }
            when (c) {
                '\'', '"', '`' -> quote = c
                '(' -> depth++
                ')' -> depth--
                ',' -> if (depth == 0) {
                    parts += body.substring(start, i)
                    start = i + 1
                }
            }
        }
        parts += body.substring(start)
        return parts
    }

    /** Words of a column definition; a parenthesised part stays with the word before it, `varchar(20)`. */
    private fun tokens(item: String): List<String> {
        val out = mutableListOf<String>()
        val current = StringBuilder()
        var depth = 0
        var quote: Char? = null
        for (c in item) {
            if (quote != null) {
                current.append(c)
                if (c == quote) quote = null
                continue
            }
            when {
                c == '\'' || c == '"' || c == '`' -> { quote = c; current.append(c) }
                c == '(' -> { depth++; current.append(c) }
                c == ')' -> { depth--; current.append(c) }
                c.isWhitespace() && depth == 0 -> if (current.isNotEmpty()) { out += current.toString(); current.clear() }
                else -> current.append(c)
            }
        }
        if (current.isNotEmpty()) out += current.toString()
        return out
    }
}
