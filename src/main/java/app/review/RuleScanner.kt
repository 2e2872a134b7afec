/*
 * Walks relative file paths under a root, keeps those within the rule's include globs and test
 * scope, and tries each line of each readable file against the rule's regex. Matches are kept up
 * to a cap for display, while every match is still counted, along with the number of files that
 * have at least one. The only problem the scan adds itself is too many reported lines, and a check
 * that is not a regex returns at once with a problem explaining that.
 */
package app.review

import com.altatix.linter.LintRule
import com.altatix.staticanalysis.pattern.PatternRule
import java.nio.file.FileSystems
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.PathMatcher

/**
 * Runs a custom rule over a folder's files: which lines it reports, in how many files, and
 * what makes it unfit to keep.
 */
object RuleScanner {

    /** One reported line: the file's relative path, its 1-based number and its text. */
    class Match(val path: String, val line: Int, val text: String)

    /**
     * The first [MAX_MATCHES] matches, every match counted in [total], the number of [files]
     * with a match, and the [problems] the scan found.
     */
    class Result(val matches: List<Match>, val total: Int, val files: Int, val problems: List<String>)

    private const val MAX_MATCHES = 100
    /** A rule that reports more lines than this in a folder would bury every review. */
    private const val MAX_TOTAL = 500
    /** Files larger than this are not source a rule is meant for. */
    private const val MAX_FILE_BYTES = 1_000_000L
    /**
     * Reported line text is trimmed and then cut to this many characters.
     */
    private const val MAX_LINE_TEXT = 200

    /**
     * Scans [files] (paths relative to [root]) that fall in [rule]'s scope: its include globs
     * (none: every file) and its tests flag. Files that cannot be read are skipped.
     */
    fun scan(root: Path, files: List<String>, rule: LintRule): Result {
        val check = rule.check as? RegexCheck
            ?: return Result(emptyList(), 0, 0, listOf("its check is not a pattern, so it cannot be tried on the folder"))
        val regex = check.patternRule()
        // A glob for any folder ("**/x") is also tried without that part, as "**/" needs a folder.
        val matchers = rule.scope.include.flatMap { listOf(it, it.removePrefix("**/")) }.distinct()
            .map { FileSystems.getDefault().getPathMatcher("glob:$it") }
        val matches = ArrayList<Match>()
        var total = 0
        var fileCount = 0
        for (path in files) {
            if (!inScope(path, matchers, rule.scope.tests)) continue
            val file = root.resolve(path)
            // A failure to size or read a file is caught and the file skipped, and an oversized
            // file yields null and is skipped the same way.
            val lines = runCatching {
                if (Files.size(file) > MAX_FILE_BYTES) null else LinterSetup.readText(file).lines()
            }.getOrNull() ?: continue
            var found = false
            lines.forEachIndexed { index, text ->
                if (regex.containsMatchIn(text)) {
                    found = true
                    total++
                    if (matches.size < MAX_MATCHES) matches += Match(path, index + 1, text.trim().take(MAX_LINE_TEXT))
                }
            }
            // A file with several matching lines still counts once.
            if (found) fileCount++
        }
        val problems = buildList {
            // The problem is added only above 500, so exactly 500 reported lines pass.
            if (total > MAX_TOTAL) {
                add("it reports $total lines in $fileCount files, more than the $MAX_TOTAL a rule may report in one folder")
            }
        }
        return Result(matches, total, fileCount, problems)
    }

    /**
     * Whether [path] falls in a scope: it or its file name alone matches one of the include globs
     * (so a glob for any folder also takes files at the top), and it is a test file when [tests]
     * is true, not one when it is false.
     */
    private fun inScope(path: String, matchers: List<PathMatcher>, tests: Boolean?): Boolean {
        if (matchers.isNotEmpty()) {
            val asPath = Path.of(path)
            // Path.fileName is null for a path without a name element, such as a root, and such a
            // path is out of scope whenever globs are set.
            val fileName = asPath.fileName ?: return false
            if (matchers.none { it.matches(asPath) || it.matches(fileName) }) return false
        }
        // A null tests flag takes both test and non-test files.
        return tests == null || PatternRule.isTestPath(path) == tests
    }
}
