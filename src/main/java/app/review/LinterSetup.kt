/*
 * Walks a folder up to MAX_DEPTH levels down, pruning build and tool directories. It keeps each
 * regular file that toolFor recognises, either by exact name or by a section in its text. Each
 * kept file is read once as UTF-8 into a ConfigFile that carries its lines and a short SHA-256
 * fingerprint, so a later read can be compared. scan returns the files sorted by relative path and
 * passes over anything it cannot read.
 */
package app.review

import com.altatix.codereview.health.ScoreTable
import java.io.IOException
import java.nio.charset.StandardCharsets
import java.nio.file.FileVisitResult
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.SimpleFileVisitor
import java.nio.file.attribute.BasicFileAttributes
import kotlin.io.path.isDirectory
import kotlin.io.path.name

/**
 * Finds a folder's linter configuration files and its notes files (the conventions a team writes
 * down), and reads them with their lines and a hash of their text.
 */
object LinterSetup {

    /** One file found: its path relative to the folder ('/'-separated), the tool it configures, its text. */
    class ConfigFile(
        val relativePath: String,
        val tool: String,
        val content: String,
    ) {
        /** The text's lines; line N of the file is `contentLines[N - 1]`. */
        val contentLines: List<String> = content.lines()

        /** [shortSha256] of [content]: the same value a later read of an unchanged file gives. */
        val hash: String = shortSha256(content)
    }

    /** How many folders deep below the root the scan looks for files. */
    private const val MAX_DEPTH = 3

    /** Folders that hold generated or third-party files, never a project's own setup. */
    private val skippedDirs = setOf(
        ".git", "node_modules", "build", "target", "dist", "out", "vendor", ".venv", "venv",
        ".gradle", ".idea", "__pycache__", ".tox", ".next",
    )

    /** File name → tool, for names that always mean that tool. */
    private val toolByName = mapOf(
        ".eslintrc" to "ESLint", ".eslintrc.js" to "ESLint", ".eslintrc.cjs" to "ESLint",
        ".eslintrc.json" to "ESLint", ".eslintrc.yml" to "ESLint", ".eslintrc.yaml" to "ESLint",
        "eslint.config.js" to "ESLint", "eslint.config.mjs" to "ESLint", "eslint.config.cjs" to "ESLint",
        "eslint.config.ts" to "ESLint",
        "detekt.yml" to "detekt", "detekt.yaml" to "detekt", "detekt-config.yml" to "detekt",
        "ruff.toml" to "Ruff", ".ruff.toml" to "Ruff",
        ".pylintrc" to "Pylint", "pylintrc" to "Pylint",
        ".golangci.yml" to "golangci-lint", ".golangci.yaml" to "golangci-lint",
        ".golangci.toml" to "golangci-lint", ".golangci.json" to "golangci-lint",
        ".rubocop.yml" to "RuboCop",
        ".swiftlint.yml" to "SwiftLint",
        "phpstan.neon" to "PHPStan", "phpstan.neon.dist" to "PHPStan",
        "checkstyle.xml" to "Checkstyle",
        ".stylelintrc" to "Stylelint", ".stylelintrc.json" to "Stylelint",
    )

    /** Notes files: where a team writes its conventions in prose. */
    private val notesNames = setOf(
        "agents.md", "contributing.md", "conventions.md", "styleguide.md", "style_guide.md",
        "coding_guidelines.md", "coding-guidelines.md",
    )

    /**
     * The configuration and notes files of [root], sorted by path. Files that configure a tool
     * only through a section (`pyproject.toml`, `.editorconfig`) count when they hold that
     * section. Unreadable files are left out.
     */
    fun scan(root: Path): List<ConfigFile> {
        // A missing path or a plain file gives an empty list instead of a walk.
        if (!root.isDirectory()) return emptyList()
        val found = ArrayList<ConfigFile>()
        // The root is depth 0, so MAX_DEPTH + 1 reaches root/a/b/c/detekt.yml but not
        // root/a/b/c/d/x; the empty option set leaves symbolic links unfollowed.
        Files.walkFileTree(root, emptySet(), MAX_DEPTH + 1, object : SimpleFileVisitor<Path>() {
            // The root is never skipped, even when it is named like build; any deeper folder with
            // a listed name is pruned with everything below it.
            override fun preVisitDirectory(dir: Path, attrs: BasicFileAttributes): FileVisitResult =
                if (dir != root && dir.name in skippedDirs) FileVisitResult.SKIP_SUBTREE else FileVisitResult.CONTINUE

            override fun visitFile(file: Path, attrs: BasicFileAttributes): FileVisitResult {
                // Directories at the depth limit arrive here as entries too, and this check drops
                // them along with other non-regular files.
                if (!attrs.isRegularFile) return FileVisitResult.CONTINUE
                // The text is read before the name is checked because toolFor needs it for
                // pyproject.toml and .editorconfig; a read error just passes the file over.
                val text = runCatching { readText(file) }.getOrNull() ?: return FileVisitResult.CONTINUE
                val tool = toolFor(file.name, text) ?: return FileVisitResult.CONTINUE
                // The relative path's name parts are joined with '/', so config/detekt/detekt.yml
                // looks the same on every platform.
                found += ConfigFile(root.relativize(file).joinToString("/"), tool, text)
                return FileVisitResult.CONTINUE
            }

            // A folder or file that cannot be read is passed over.
            override fun visitFileFailed(file: Path, exc: IOException): FileVisitResult = FileVisitResult.CONTINUE
        })
        // Walk order depends on the file system, and sorting makes the result repeatable.
        return found.sortedBy { it.relativePath }
    }

    private fun toolFor(name: String, text: String): String? {
        // Exact names match case-sensitively first, so .ESLINTRC is not ESLint, while notes names
        // are compared in lower case, so CONTRIBUTING.md counts.
        toolByName[name]?.let { return it }
        val lower = name.lowercase()
        return when {
            lower in notesNames -> "Project notes"
            // A pyproject.toml holding both [tool.ruff and [tool.pylint is reported as Ruff only,
            // since the first matching branch wins.
            lower == "pyproject.toml" && "[tool.ruff" in text -> "Ruff"
            lower == "pyproject.toml" && "[tool.pylint" in text -> "Pylint"
            lower == ".editorconfig" && "ktlint_" in text -> "ktlint"
            else -> null
        }
    }

    /** The file's text as UTF-8; bytes that are not valid UTF-8 are replaced, not refused. */
    fun readText(file: Path): String = String(Files.readAllBytes(file), StandardCharsets.UTF_8)

    /** The first 16 hex digits of the SHA-256 of [text]'s UTF-8 bytes. */
    fun shortSha256(text: String): String = ScoreTable.fingerprint(text).take(16)
}
