// Stands in for the maker's com.altatix.workspace module (no registry serves it): finds the test
// files of a folder that are named after, or mention, given names.
package com.altatix.workspace

import java.nio.file.FileVisitResult
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.SimpleFileVisitor
import java.nio.file.attribute.BasicFileAttributes

/** Searches the test files under the folder that [root] gives at the time of each search. */
class TestFinder(private val root: () -> Path?) {
    constructor(root: Path?) : this({ root })

    /** A test file that mentions a name, with the lines that do (index from 0, and the line's text). */
    class Mention(val file: String, val lines: List<Pair<Int, String>>)

    /** For one name: the test files named after it, and the other test files that mention it. */
    class Tests(val named: List<String>, val mentioning: List<Mention>) {
        val empty: Boolean get() = named.isEmpty() && mentioning.isEmpty()
    }

    /**
     * For each name of [mentions]: up to [maxFiles] test files named after it (`FooTest.kt`,
     * `test_foo.py`, `foo.spec.ts`, ...) and up to [maxFiles] other test files that mention it as a
     * word, each with its first [maxLines] such lines. Paths are relative to the folder, with '/'.
     */
    fun findTests(mentions: Set<String>, maxFiles: Int, maxLines: Int): Map<String, Tests> {
        val folder = root() ?: return emptyMap()
        if (mentions.isEmpty()) return emptyMap()
        val tests = listTestFiles(folder)
        val patterns = mentions.associateWith { Regex("""\b${Regex.escape(it)}\b""") }
        val texts = HashMap<Path, List<String>?>()
        return mentions.associateWith { mention ->
            val named = tests.filter { subjectOf(it.fileName.toString()).equals(mention, ignoreCase = true) }
            val mentioning = tests.asSequence()
                .filter { it !in named }
                .mapNotNull { file ->
                    val lines = texts.getOrPut(file) { runCatching { Files.readAllLines(file) }.getOrNull() } ?: return@mapNotNull null
                    val hits = lines.withIndex().filter { patterns.getValue(mention).containsMatchIn(it.value) }
                        .take(maxLines).map { it.index to it.value }
                    if (hits.isEmpty()) null else Mention(relative(folder, file), hits)
                }
                .take(maxFiles)
                .toList()
            Tests(named.take(maxFiles).map { relative(folder, it) }, mentioning)
        }
    }

    private fun listTestFiles(folder: Path): List<Path> {
        val found = ArrayList<Path>()
        Files.walkFileTree(folder, object : SimpleFileVisitor<Path>() {
            override fun preVisitDirectory(dir: Path, attrs: BasicFileAttributes): FileVisitResult =
                if (dir != folder && dir.fileName.toString() in skippedDirs) FileVisitResult.SKIP_SUBTREE
                else FileVisitResult.CONTINUE

            override fun visitFile(file: Path, attrs: BasicFileAttributes): FileVisitResult {
                if (attrs.isRegularFile && attrs.size() <= MAX_FILE_BYTES && isTestFile(folder.relativize(file))) found.add(file)
                return FileVisitResult.CONTINUE
            }

            override fun visitFileFailed(file: Path, exc: java.io.IOException): FileVisitResult = FileVisitResult.CONTINUE
        })
        return found.sortedBy { it.toString() }
    }

    private fun relative(folder: Path, file: Path): String = folder.relativize(file).toString().replace('\\', '/')

    companion object {
        private const val MAX_FILE_BYTES = 1_000_000L
        private val skippedDirs = setOf(".git", "node_modules", "build", "target", "out", "dist", ".gradle", ".idea", "vendor", "venv", ".venv", "__pycache__")
        private val codeExtensions = setOf(
            "kt", "kts", "java", "scala", "groovy", "py", "js", "jsx", "ts", "tsx", "mjs", "cjs", "go", "rs", "rb",
            "php", "cs", "swift", "c", "cc", "cpp", "h", "hpp", "m", "dart", "ex", "exs",
        )
        private val testDirs = setOf("test", "tests", "__tests__", "spec", "specs", "androidTest", "testFixtures")
        private val nameMarkers = listOf(
            Regex("""^(?:test_|[Tt]est(?=[A-Z]))(.+)$"""),
            Regex("""^(.+?)(?:Tests?|Spec|IT|_test|_spec|\.test|\.spec|-test|-spec)$"""),
        )

        /** The name a test file is named after, e.g. `Foo` for `FooTest.kt`; the base name when it has no test marker. */
        fun subjectOf(fileName: String): String {
            val base = fileName.substringBeforeLast('.')
            for (marker in nameMarkers) marker.matchEntire(base)?.let { return it.groupValues[1] }
            return base
        }

        /** A code file whose name carries a test marker, or that sits in a test folder. */
        fun isTestFile(relative: Path): Boolean {
            val name = relative.fileName.toString()
            if (name.substringAfterLast('.', "") !in codeExtensions) return false
            val base = name.substringBeforeLast('.')
            if (nameMarkers.any { it.matches(base) }) return true
            return (0 until relative.nameCount - 1).any { relative.getName(it).toString() in testDirs }
        }
    }
}
