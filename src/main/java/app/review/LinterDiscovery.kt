package app.review

import com.altatix.linter.project.ProjectLinter
import java.nio.file.Path

/** Finds the linters a folder is set up for by their configuration files. */
class LinterDiscovery {
    /** One linter per kind: the first of its known config files that exists; BROKEN when it is empty. */
    fun discover(root: Path, read: (String) -> String?): List<ProjectLinter> =
        candidates.mapNotNull { (kind, files) ->
            files.firstNotNullOfOrNull { file -> read(file)?.let { file to it } }?.let { (file, text) ->
                val usable = text.isNotBlank() && (file != "pyproject.toml" || "[tool.${kind.id}" in text)
                // A pyproject.toml without a [tool.<id> section is left out rather than marked
                // BROKEN, while an empty dedicated file such as .pylintrc gives BROKEN.
                if (file == "pyproject.toml" && !usable) null
                else ProjectLinter(kind, if (usable) ProjectLinter.State.READY else ProjectLinter.State.BROKEN, file)
            }
        }

    /**
     * List order is lookup order: for RUFF, ruff.toml wins over pyproject.toml.
     */
    private val candidates: Map<ProjectLinter.Kind, List<String>> = mapOf(
        ProjectLinter.Kind.DETEKT to listOf("detekt.yml", "detekt.yaml", "config/detekt/detekt.yml", "config/detekt.yml"),
        ProjectLinter.Kind.ESLINT to listOf("eslint.config.js", "eslint.config.mjs", "eslint.config.cjs", ".eslintrc.json", ".eslintrc.js", ".eslintrc.cjs", ".eslintrc.yml", ".eslintrc.yaml", ".eslintrc"),
        ProjectLinter.Kind.RUFF to listOf("ruff.toml", ".ruff.toml", "pyproject.toml"),
        // ktlint keeps its settings in .editorconfig beside other tools', so it is not discovered here.
        ProjectLinter.Kind.KTLINT to emptyList(),
        ProjectLinter.Kind.PYLINT to listOf(".pylintrc", "pylintrc"),
        ProjectLinter.Kind.GOLANGCI_LINT to listOf(".golangci.yml", ".golangci.yaml", ".golangci.toml"),
        ProjectLinter.Kind.RUBOCOP to listOf(".rubocop.yml"),
        ProjectLinter.Kind.SWIFTLINT to listOf(".swiftlint.yml"),
        ProjectLinter.Kind.PHPSTAN to listOf("phpstan.neon", "phpstan.neon.dist"),
    )
}
