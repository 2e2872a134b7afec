package app.review

import com.altatix.client.response.ChangeDiagramResponse
import com.altatix.client.response.DatabaseDiagram
import com.altatix.diagram.schema.DatabaseManager
import com.altatix.diagram.schema.DefaultDatabaseManager
import com.altatix.diagram.schema.FileSource

/**
 * Diffs the CREATE TABLE state of one SQL folder between two file sets.
 *
 * The library turns SQL text into a [DatabaseDiagram], and this object turns both diagrams into
 * [DiagramGraph]s for the diagram diff.
 */
internal object SchemaDiffer {
    /** Builds a [DatabaseManager] over an in-memory file set. */
    fun createManager(files: Map<String, String>): DatabaseManager =
        DefaultDatabaseManager(MapFileSource(files))

    /**
     * Renders the schema of [folder] in the old and new file sets and describes what changed.
     */
    suspend fun diffSchemas(
        folder: String,
        oldFiles: Map<String, String>,
        newFiles: Map<String, String>,
    ): ChangeDiagramResponse {
        val oldSchema = createManager(oldFiles).loadDiagram(folder)
        val newSchema = createManager(newFiles).loadDiagram(folder)
        val title = "Schema" + if (folder.isEmpty()) "" else " in $folder"
        val notes = buildList {
            if (oldSchema == null) add("This SQL folder is new in the range: every table is added.")
            if (newSchema == null) add("This SQL folder is gone at the head: every table is removed.")
            add("Read from CREATE TABLE statements: a column added by ALTER TABLE is not drawn.")
        }
        return DiagramDiffer.diffDiagrams(
            kind = "database",
            root = folder,
            title = title,
            base = toGraph(oldSchema),
            head = toGraph(newSchema),
            notes = notes,
        )
    }

    private fun toGraph(schema: DatabaseDiagram?): DiagramGraph {
        // A missing folder becomes an empty graph, so the diff shows every table on the other
        // side as added or removed.
        if (schema == null) return DiagramGraph(emptyList(), emptyList())
        val nodes = schema.tables.map { table ->
            // Each column maps to its type, nullability and default; the primary key comes last.
            val fields = linkedMapOf<String, String>()
            for (column in table.columns) {
                val nullability = if (column.nullable) "" else " not null"
                val default = column.defaultValue?.let { " default $it" } ?: ""
                // For example, type int, not nullable, default 0 gives "int not null default 0".
                fields[column.name] = "${column.type}$nullability$default"
            }
            // Added after the columns so the insertion-ordered map lists it last; an empty key
            // gives an empty string.
            fields["primary key"] = table.primaryKey.joinToString(", ")
            DiagramNode(table.id, table.name, "table", null, table.file, table.line, fields)
        }
        // Edges are kept only when both ends are drawn tables.
        val ids = nodes.map { it.id }.toSet()
        val edges = schema.edges
            .filter { it.from in ids && it.to in ids }
            .map { DiagramEdge(it.from, it.to, it.columns.joinToString(", ")) }
        return DiagramGraph(nodes, edges)
    }

    /** A read-only [FileSource] over strings we already hold in memory. */
    private class MapFileSource(private val contents: Map<String, String>) : FileSource {
        /**
         * Files at the root group under the empty folder; sorting keeps each folder's file order
         * stable.
         */
        override suspend fun groupByFolder(): Map<String, List<String>> =
            contents.keys.sorted().groupBy { it.substringBeforeLast('/', "") }

        /**
         * A path not in the set reads as empty text instead of failing.
         */
        override suspend fun readFile(path: String): String = contents[path]
            ?: ""
    }
}
