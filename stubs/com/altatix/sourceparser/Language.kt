// Stand-in for the maker's source-parser module (com.altatix.sourceparser): the languages it knows,
// detected from a file's extension, or from a "#!" first line when the file has none.
package com.altatix.sourceparser

enum class Language(
    val id: String,
    val extensions: Set<String>,
    /** How blocks are written: "braces" ({ }), "indent" (Python) or "end" (Ruby). */
    val blocks: String,
    /** The line-comment marker. */
    val lineComment: String,
) {
    KOTLIN("kotlin", setOf("kt", "kts"), "braces", "//"),
    JAVA("java", setOf("java"), "braces", "//"),
    SCALA("scala", setOf("scala", "sc"), "braces", "//"),
    GROOVY("groovy", setOf("groovy", "gradle"), "braces", "//"),
    JAVASCRIPT("javascript", setOf("js", "jsx", "mjs", "cjs"), "braces", "//"),
    TYPESCRIPT("typescript", setOf("ts", "mts", "cts"), "braces", "//"),
    TSX("tsx", setOf("tsx"), "braces", "//"),
    PYTHON("python", setOf("py", "pyi"), "indent", "#"),
    GO("go", setOf("go"), "braces", "//"),
    RUST("rust", setOf("rs"), "braces", "//"),
    SWIFT("swift", setOf("swift"), "braces", "//"),
    CSHARP("csharp", setOf("cs"), "braces", "//"),
    C("c", setOf("c", "h"), "braces", "//"),
    CPP("cpp", setOf("cc", "cpp", "cxx", "hpp", "hh", "hxx"), "braces", "//"),
    PHP("php", setOf("php"), "braces", "//"),
    RUBY("ruby", setOf("rb", "rake"), "end", "#"),
    ;

    companion object {
        private val byExtension: Map<String, Language> =
            entries.flatMap { lang -> lang.extensions.map { it to lang } }.toMap()

        private fun extensionOf(path: String): String? {
            val name = path.substringAfterLast('/')
            val dot = name.lastIndexOf('.')
            return if (dot <= 0) null else name.substring(dot + 1).lowercase()
        }

        /** The language of [path]: by extension; a file without one is judged by its "#!" line. */
        fun detect(path: String, firstLine: () -> String): Language? {
            val ext = extensionOf(path)
            if (ext != null) return byExtension[ext]
            val line = firstLine()
            if (!line.startsWith("#!")) return null
            return when {
                "python" in line -> PYTHON
                "node" in line -> JAVASCRIPT
                "ruby" in line -> RUBY
                "kotlin" in line -> KOTLIN
                else -> null
            }
        }

        /** True when the extension names a known source language. */
        fun isSourceFile(path: String): Boolean = extensionOf(path)?.let { it in byExtension } == true
    }
}
