/*
 * Declares what the change context asks of the host's code index. It covers a membership check and
 * declarations per path, the raw indexed bytes, declarations parsed from any text, and the call
 * graph around one symbol, all returned as plain value classes. Symbols are named by id strings
 * that references takes and SymbolRef carries, so results can be followed from one call into the
 * next.
 */
package app.review

/**
 * The host's code index over the open folder, as the change context reads it: the declarations of
 * an indexed file, the indexed text, a flow graph parsed from any text, and the references of a
 * symbol in the static call graph.
 */
interface CodeIndex : WorkspaceProvider {
    /** True when the index holds [path]. */
    fun isIndexed(path: String): Boolean

    /** The declarations the index holds for [path]. */
    fun symbols(path: String): List<Symbol>

    /** The file's text as the index read it. */
    fun fileContent(path: String): ByteArray

    /** The declarations of [text], parsed as [language]. */
    fun flowGraph(language: String, text: String): FlowGraph

    /** Where the symbol [id] is called, how it is reached and what it calls. */
    fun references(id: String): References

    /**
     * One indexed declaration; its id is the key that references accepts.
     */
    class Symbol(
        val id: String,
        val name: String,
        val owner: String,
        val kind: String,
        val startLine: Int,
        val endLine: Int,
        val callable: Boolean,
        val signature: String,
        val language: String,
    )

    /**
     * Declarations parsed from text carry line spans but no ids, so they cannot be passed to
     * references.
     */
    class FlowGraph(val nodes: List<FlowNode>)

    class FlowNode(val label: String, val owner: String, val kind: String, val startLine: Int, val endLine: Int)

    class References(
        /** Lines that sum the references up, e.g. how many callers in how many files. */
        val summary: List<String>,
        val sites: List<CallSite>,
        /** Call sites beyond [sites] that the index counted but did not return. */
        val moreSites: Int,
        /** Call chains that reach the symbol, outermost caller first. */
        val chains: List<List<SymbolRef>>,
        val callees: List<SymbolRef>,
    )

    /**
     * One call of the symbol: the calling symbol, its file and line, and the source text of the
     * call.
     */
    class CallSite(
        val caller: String,
        val file: String,
        val line: Int,
        val code: String,
        /** What the caller does with the result (e.g. `assigned`, `returned`), blank when nothing. */
        val result: String,
        val inLoop: Boolean,
        val conditional: Boolean,
        /** `exact`, or how the call was matched when it may not be one. */
        val confidence: String,
    )

    /**
     * A symbol id paired with a display label; the id can be passed back to references.
     */
    class SymbolRef(val id: String, val label: String)
}
