// Stands in for the host's code index behind app.review.Workspace: the open folder's file list
// (tracked and untracked files, ignored ones left out, read with JGit; a plain walk outside git),
// the files the index holds with the reason a file is left out, and the flow edges between
// declarations from the same symbol table the review engine stand-in forms its cases with.
package app.review.standin

import app.review.Workspace
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.isRegularFile
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class GitWorkspace(private val folder: () -> Path?) : Workspace {
    constructor(folder: Path?) : this({ folder })

    override val path: Path? get() = folder()

    override fun loadTree(): Workspace.Tree {
        val root = path ?: return Workspace.Tree(emptyList())
        val files = GitFolder.open(root)?.use { git -> git.files(git.side(WORKTREE)) } ?: walk(root)
        return Workspace.Tree(files)
    }

    override suspend fun indexedFiles(): List<Workspace.IndexedFile> = withContext(Dispatchers.IO) {
        val root = path ?: return@withContext emptyList()
        loadTree().files.map { file -> Workspace.IndexedFile(file, skipReason(root.resolve(file))) }
    }

    override suspend fun flowEdges(symbolId: String, outgoing: Boolean): List<Workspace.FlowEdge> =
        withContext(Dispatchers.IO) {
            val root = path ?: return@withContext emptyList()
            // The symbol table of every indexed source file, with each file's lines.
            val sources = indexedFiles()
                .filter { it.skipped == null && Declarations.isSource(it.path) }
                .mapNotNull { file -> runCatching { file.path to Files.readString(root.resolve(file.path)) }.getOrNull() }
            val lines = sources.associate { (file, text) -> file to text.lines() }
            val declarations = sources.flatMap { (file, text) -> Declarations.parse(file, text) }
            val symbol = declarations.firstOrNull { it.id == symbolId } ?: return@withContext emptyList()
            fun body(d: Declaration): String =
                lines[d.file].orEmpty().subList(d.startLine, minOf(d.endLine, lines[d.file].orEmpty().size)).joinToString("\n")
            if (outgoing) {
                // The declarations this symbol's body calls.
                val text = body(symbol)
                declarations.filter { it.id != symbol.id && !within(it, symbol) && Declarations.calls(text, it.name) }
                    .map { Workspace.FlowEdge(symbol.id, it.id) }
            } else {
                // The declarations whose bodies call this symbol.
                declarations.filter { it.id != symbol.id && !within(symbol, it) && Declarations.calls(body(it), symbol.name) }
                    .map { Workspace.FlowEdge(it.id, symbol.id) }
            }
        }

    /** True when [inner] lies inside [outer] (a member of a class, say), which is no call between them. */
    private fun within(inner: Declaration, outer: Declaration): Boolean =
        inner.file == outer.file && inner.startLine >= outer.startLine && inner.endLine <= outer.endLine

    /** Why the index leaves a file out: too large or binary; null when it is indexed. */
    private fun skipReason(file: Path): String? {
        val size = runCatching { Files.size(file) }.getOrNull() ?: return "unreadable"
        if (size > MAX_INDEXED_BYTES) return "larger than ${MAX_INDEXED_BYTES / 1024} KB"
        val head = Files.newInputStream(file).use { it.readNBytes(8000) }
        return if (head.any { it == 0.toByte() }) "binary" else null
    }

    /** The files under [root] outside git, hidden folders left out. */
    private fun walk(root: Path): List<String> = Files.walk(root).use { stream ->
        stream.filter { it.isRegularFile() }
            .map { root.relativize(it) }
            .filter { relative -> relative.none { it.toString().startsWith(".") } }
            .map { it.joinToString("/") }
            .sorted()
            .toList()
    }

    private companion object {
        const val MAX_INDEXED_BYTES = 1024 * 1024L
    }
}
