package app.review

/**
 * A syntax-tree analyzer for the folder's language, handed in by the caller: it parses a file into
 * its tree [T] and names what a declaration reaches in it (the calls, types and fields it uses).
 */
interface AstAnalyzerProfile<T> {
    /** The file's tree, or null when this analyzer cannot read it. */
    fun parse(path: String): T?

    /** What the declaration [symbol] of [tree] reaches; empty when it is not declared there. */
    fun reach(tree: T, symbol: String): List<String>
}
