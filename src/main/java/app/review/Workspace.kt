/*
 * Declares the host's code index. Implementers must supply loadTree, and fetchTree and fetchFiles
 * are built on it, so each of them loads the tree again on every call.
 */
package app.review

/**
 * The host's code index over the open folder: its file list, the files the index holds, and the
 * calls between symbols.
 */
interface Workspace : WorkspaceProvider {
    /** The folder's files, paths relative to [path] with `/` separators. */
    fun loadTree(): Tree

    /** The same list as [loadTree]. */
    fun fetchTree(): Tree = loadTree()

    /** The files of [loadTree]. */
    fun fetchFiles(): List<String> = loadTree().files

    /** Every file the index knows, each with the reason it was left out of the index, if it was. */
    suspend fun indexedFiles(): List<IndexedFile>

    /**
     * The calls out of ([outgoing]) or into the symbol [symbolId], by symbol id. Symbol ids are the
     * ones the review engine reports on its cases.
     */
    suspend fun flowEdges(symbolId: String, outgoing: Boolean): List<FlowEdge>

    class Tree(val files: List<String>)

    /**
     * skipped is null when the file is in the index.
     */
    class IndexedFile(val path: String, val skipped: String?)

    /**
     * from and to are symbol ids.
     */
    class FlowEdge(val from: String, val to: String)
}
