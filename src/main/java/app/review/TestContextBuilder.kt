/*
 * Builds a "tests" context section for the changed non-test files, up to maxFiles of them. For
 * each file it collects up to four search names, made of the file's base name and the names of its
 * changed callables. All of these names go to the finder in a single query. The hits are then
 * listed per file as tests named after a name and lines that mention it, and changed test files
 * are noted first.
 */
package app.review

import com.altatix.codereview.context.ChangedSymbol
import com.altatix.codereview.context.ContextSection
import com.altatix.workspace.TestFinder

/**
 * Lists the tests that are named after each changed non-test file or mention its changed callables.
 */
class TestContextBuilder(
    private val finder: TestFinder,
    private val maxFiles: Int = 10,
) : ContextBuilder {
    private val name = "tests"

    override fun buildContext(changed: List<ChangedFile>, symbols: List<ChangedSymbol>): ContextSection? {
        // Test files are removed before the cap, so they never use up the maxFiles slots.
        val focus = changed.filterNot(TestFileMatcher::isTestFile).take(maxFiles)
        if (focus.isEmpty()) return null

        // For `src/Foo.test.kt` the base name is `Foo`, because everything after the first dot is
        // dropped.
        val mentionsByFile = focus.associate { file ->
            val basicName = file.path.substringAfterLast('/').substringBefore('.')
            val symbolNames = symbols.filter { it.file == file.path && it.callable }.map { it.name }
            // Names shorter than four characters are dropped, and after duplicates are removed at
            // most four names are kept per file.
            file.path to (listOf(basicName) + symbolNames).filter { it.length >= 4 }.distinct().take(4)
        }
        // The names of all files are merged into a set, so each name is queried once.
        val hits = finder.findTests(mentionsByFile.values.flatten().toSet(), 4, 2)

        val out = StringBuilder()
        val changedTests = changed.map { it.path }.filter(TestFileMatcher::isTestFile)
        if (changedTests.isNotEmpty()) out.append("Test files changed in this range: ${changedTests.joinToString()}").appendLine()
        for (file in focus) {
            // Keeps, in the file's own name order, only the names whose hits are non-empty.
            val found = mentionsByFile.getValue(file.path).mapNotNull { mention -> hits[mention]?.takeIf { !it.empty }?.let { mention to it } }
            if (found.isEmpty()) {
                // When every name was filtered out, the list is empty and the message says "it"
                // instead.
                out.append("- ${file.path}: no test is named after or mentions ${mentionsByFile.getValue(file.path).joinToString().ifEmpty { "it" }}").appendLine()
                continue
            }
            out.append("- ${file.path}:").appendLine()
            for ((mention, tests) in found) {
                for (named in tests.named) {
                    out.append("    $mention → named after it: $named").appendLine()
                }
                for (find in tests.mentioning) {
                    // Each quoted line number is the index plus one, and the same number is used
                    // in the location passed to quoteLongLine.
                    out.append("    $mention → ${find.file}: ${find.lines.joinToString("; ") { (i, line) ->
                        "${i + 1}: " + LineQuoter.quoteLongLine(line.trim(), "${find.file}:${i + 1}")
                    }}").appendLine()
                }
            }
        }
        // A blank text makes the method return null through the elvis operator instead of building
        // a section.
        return ContextSection(
            title = "Tests of the changed code (searched by name in the open folder)",
            text = out.toString().takeIf(String::isNotBlank) ?: return null,
        )
    }
}
