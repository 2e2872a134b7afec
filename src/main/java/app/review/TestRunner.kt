/*
 * Turns changed files into shell commands that run their tests. Each file walks up from its own
 * folder toward the root, and the first toolchain that lists the file's extension and has a marker
 * file in that folder takes it. Files are grouped by toolchain and folder in first-seen order.
 * Each group's lambda writes one command, the request's extra args are appended quoted, and a cd
 * into the folder is added when the folder is not the root.
 */
package app.review

import com.altatix.workspace.TestFinder
import java.nio.file.Files
import java.nio.file.Path

/** Where tests run: the open folder, and arguments added to every command. */
class TestRequest(val root: Path, val args: List<String>)

/**
 * Writes the commands that run the tests of changed files. Each file is given to the toolchain of
 * the nearest folder, from its own up to the root, that holds one of that toolchain's marker files
 * and whose language it is; files of one toolchain and folder share one command.
 */
class TestRunner private constructor(private val toolchains: List<Toolchain>) {
    /** A toolchain the runner knows, by id and display label. */
    class Item(val id: String, val label: String)

    /** A command line and the toolchain it runs. */
    class Command(val toolchain: String, val line: String)

    private class Toolchain(
        val id: String,
        val label: String,
        val markers: List<String>,
        val extensions: Set<String>,
        /** The command for the folder [dir] (relative to the root), given the changed files relative to it. */
        val command: (root: Path, dir: String, files: List<String>) -> String,
    )

    fun listItems(): List<Item> = toolchains.map { Item(it.id, it.label) }

    fun resolveCommands(request: TestRequest, files: List<String>): List<Command> {
        val grouped = LinkedHashMap<Pair<Toolchain, String>, MutableList<String>>()
        for (file in files.distinct()) {
            // The extension comes from the base name only, lowercased. A name without a dot gives
            // an empty extension, which no toolchain lists, so that file climbs to the root and
            // gets no command.
            val ext = file.substringAfterLast('/').substringAfterLast('.', "").lowercase()
            // The walk starts at the file's folder. A root-level file starts at the empty string,
            // which resolves to the root itself.
            var dir = file.substringBeforeLast('/', "")
            while (true) {
                // DEFAULT order breaks ties, so a folder holding both build.gradle and pom.xml
                // goes to Gradle.
                val chain = toolchains.firstOrNull { tc ->
                    ext in tc.extensions && tc.markers.any { Files.isRegularFile(request.root.resolve(dir).resolve(it)) }
                }
                if (chain != null) {
                    // Files are stored relative to the chosen folder: app/src/Foo.kt under app
                    // becomes src/Foo.kt.
                    grouped.getOrPut(chain to dir) { mutableListOf() } += if (dir.isEmpty()) file else file.removePrefix("$dir/")
                    break
                }
                // The empty folder is the root, so the loop ends there.
                if (dir.isEmpty()) break
                dir = dir.substringBeforeLast('/', "")
            }
        }
        return grouped.map { (key, members) ->
            val (chain, dir) = key
            val line = chain.command(request.root, dir, members) +
                request.args.joinToString("") { " " + quote(it) }
            // For example, Gradle in web with the arg --info, for web/src/Foo.kt, gives: cd web &&
            // ./gradlew test --tests '*Foo*' --info. quote leaves web and --info bare, wraps *Foo*
            // in single quotes, turns it's into 'it'\''s', and turns an empty string into ''.
            Command(chain.id, if (dir.isEmpty()) line else "cd ${quote(dir)} && $line")
        }
    }

    companion object {
        fun create(): TestRunner = TestRunner(DEFAULT)

        private val JVM = setOf("kt", "kts", "java", "groovy", "scala")

        /**
         * The Gradle wrapper is used only when gradlew sits in that same folder. Go passes one
         * package per distinct folder, with . for root-level files. Cargo adds a filter only when
         * every file shares one subject name, lowercased, and otherwise runs all tests.
         */
        private val DEFAULT = listOf(
            Toolchain("gradle", "Gradle", listOf("build.gradle.kts", "build.gradle", "settings.gradle.kts", "settings.gradle"), JVM) { root, dir, files ->
                val wrapper = if (Files.isRegularFile(root.resolve(dir).resolve("gradlew"))) "./gradlew" else "gradle"
                "$wrapper test" + testNames(files).joinToString("") { " --tests ${quote("*$it*")}" }
            },
            Toolchain("maven", "Maven", listOf("pom.xml"), JVM) { _, _, files ->
                "mvn test -Dtest=${quote(testNames(files).joinToString(",") { "*$it*" })}"
            },
            Toolchain("npm", "npm", listOf("package.json"), setOf("js", "jsx", "ts", "tsx", "mjs", "cjs", "mts", "cts", "vue", "svelte")) { _, _, files ->
                val tests = files.filter { TestFileMatcher.isTestFile(it) }
                // Changed test files are passed directly when there are any. Otherwise each file's
                // subject name is passed.
                if (tests.isNotEmpty()) "npm test -- " + tests.joinToString(" ") { quote(it) }
                else "npm test -- " + files.joinToString(" ") { quote(TestFinder.subjectOf(it.substringAfterLast('/'))) }
            },
            Toolchain("pytest", "pytest", listOf("pyproject.toml", "pytest.ini", "setup.cfg", "setup.py", "tox.ini", "requirements.txt"), setOf("py")) { _, _, files ->
                val tests = files.filter { TestFileMatcher.isTestFile(it) }
                // Test files are passed as paths, and the other files become one -k expression of
                // subject names joined by or. For example, util.py and db.py give -k 'util or db'.
                val others = files.filterNot { TestFileMatcher.isTestFile(it) }
                "python -m pytest" + tests.joinToString("") { " " + quote(it) } +
                    (if (others.isEmpty()) "" else " -k " + quote(others.joinToString(" or ") { TestFinder.subjectOf(it.substringAfterLast('/')) }))
            },
            Toolchain("go", "Go", listOf("go.mod"), setOf("go")) { _, _, files ->
                "go test " + files.map { it.substringBeforeLast('/', "") }.distinct()
                    .joinToString(" ") { if (it.isEmpty()) "." else quote("./$it") }
            },
            Toolchain("cargo", "Cargo", listOf("Cargo.toml"), setOf("rs")) { _, _, files ->
                "cargo test" + testNames(files).distinct().singleOrNull()?.let { " " + quote(it.lowercase()) }.orEmpty()
            },
        )

        /** The class or module names a file's tests go by: `Foo` for both `Foo.kt` and `FooTest.kt`. */
        private fun testNames(files: List<String>): List<String> =
            files.map { TestFinder.subjectOf(it.substringAfterLast('/')) }.distinct()

        /** Quotes [text] for a POSIX shell when it holds anything but plain path characters. */
        private fun quote(text: String): String =
            if (text.isNotEmpty() && text.all { it.isLetterOrDigit() || it in "._/-=:," }) text
            else "'" + text.replace("'", "'\\''") + "'"
    }
}
