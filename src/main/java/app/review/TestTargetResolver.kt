package app.review

object TestTargetResolver {
    /**
     * Resolves a path as written in a response (back-ticks, `./`, `a/` or `b/` prefixes and a trailing
     * ` (...)` removed) to a changed file: an exact match first, otherwise the single file whose path
     * ends with it or that it ends with.
     */
    fun findChangedFile(raw: String, byPath: Map<String, ChangedFile>): ChangedFile? {
        // Only the text before " (" is kept, so a trailing note after the path is ignored.
        val path = raw.trim().substringBefore(" (").trim('`')
            .removePrefix("./").removePrefix("a/").removePrefix("b/")
        byPath[path]?.let { return it }
        // A suffix counts only at a '/' boundary, and no match or several matches give null.
        return byPath.values.filter { it.path.endsWith("/$path") || path.endsWith("/${it.path}") }.singleOrNull()
    }
}
