package app.review

import com.altatix.client.response.DiagramChoice
import com.altatix.client.response.FileChange
import com.altatix.codereview.briefing.FileKind

/**
 * Decides which diagrams a proposed change makes worth drawing.
 *
 * A suggestion only appears when the evidence behind it does: an
 * infrastructure suggestion requires an actual Terraform file, a schema
 * suggestion an actual `.sql` file. When nothing qualifies, a single "none"
 * choice explains why.
 */
object DiagramBuilder {

    // Files whose change implies no behavior change: `FileKind.DOC`,
    // `FileKind.CONFIG`, and everything `FileKind` does not classify.
    private val docOrConfigKinds = setOf(FileKind.DOC, FileKind.CONFIG, FileKind.OTHER)

    fun buildChoices(
        changes: List<FileChange>,
        functions: List<CaseFindings>,
        terraformScope: (String) -> String?,
        sqlScope: (String) -> String?,
        // Defaults to the shared classifier.
        kindOf: (String) -> FileKind = FileKind.Companion::kindOf,
    ): List<DiagramChoice> {
        val choices = mutableListOf<DiagramChoice>()
        // Generated files are dropped before anything is counted, so every "of N" total excludes
        // them: 5 changes with 2 generated read "of 3".
        val editable = changes.filter { kindOf(it.path) != FileKind.GENERATED }
        val editableTotal = editable.size

        // One suggestion per Terraform scope; files without a scope are skipped.
        val terraform = editable.filter { it.path.endsWith(".tf") }
        // groupBy keeps scopes in the order their first file appears, so suggestions follow the
        // order of the changes. An empty scope still counts; only null is skipped.
        for ((scope, members) in terraform.groupBy { terraformScope(it.path) }) {
            if (scope == null) continue
            choices += DiagramChoice(
                kind = "infrastructure",
                blurb = odds(members.size, editableTotal) + " Terraform${scopeNote(scope)}: " +
                    "its components, with what was added, removed and changed.",
                title = "Infrastructure" + scopeNote(scope),
                scope = scope,
            )
        }

        // One suggestion per SQL scope. Only `.sql` files are admitted, in any case.
        val migrationFiles = editable.filter { it.path.endsWith(".sql", ignoreCase = true) }
        for ((scope, members) in migrationFiles.groupBy { sqlScope(it.path) }) {
            if (scope == null) continue
            choices += DiagramChoice(
                kind = "database",
                blurb = odds(members.size, editableTotal) + " SQL${scopeNote(scope)}: " +
                    "its tables, with what was added, removed and changed.",
                title = "Schema" + scopeNote(scope),
                scope = scope,
            )
        }

        // A finding about changed calls gets a sequence diagram, unless it is
        // one of a function's branches or has no suggestion.
        val changedCall = functions
            .flatMap { it.findings }
            .firstOrNull {
                "calls" in it.labels && BRANCH_KEYWORDS.none(it.labels::contains) && it.suggestion != null
            }
        // Otherwise the first finding with a suggestion in the first function
        // gets an activity diagram.
        val changedFunction = if (changedCall == null) {
            // Only the first function is searched here, so findings in later functions never
            // anchor an activity diagram.
            functions.firstOrNull()?.findings?.firstOrNull { it.suggestion != null }?.let { anchor ->
                DiagramChoice(
                    kind = "activity",
                    blurb = "The logic of " + anchor.filePath + " changed: its paths, branch by branch.",
                    title = "Paths of " + anchor.filePath,
                    risk = anchor.suggestion,
                    riskFinding = anchor.text,
                    anchorLine = anchor.startLine,
                )
            }
        } else {
            DiagramChoice(
                kind = "sequence",
                blurb = "The calls " + changedCall.filePath + " makes changed: follow them in order.",
                title = "Sequence from " + changedCall.filePath,
                risk = changedCall.suggestion,
                riskFinding = changedCall.text,
                anchorLine = changedCall.startLine,
            )
        }
        if (changedFunction != null) choices += changedFunction

        val depFiles = editable.filter { FileKind.isBuildConfigFile(it.path) }
        if (depFiles.isNotEmpty()) {
            choices += DiagramChoice(
                kind = "codemap",
                blurb = odds(depFiles.size, editableTotal) + " build file" +
                    (if (depFiles.size == 1) "" else "s") + ": the dependencies between modules may have moved.",
                title = "Impact on the code map",
            )
        }

        // The "none" choice is added only when no other suggestion was made, so it never appears
        // beside one.
        if (choices.isEmpty()) {
            val why = when {
                // This case must come first: all() is true on an empty list, so the next check
                // would otherwise claim documentation changed.
                editableTotal == 0 ->
                    "Only generated files changed: nothing to draw."
                editable.all { kindOf(it.path) in docOrConfigKinds } ->
                    "Only documentation and configuration changed: nothing to draw."
                functions.isEmpty() ->
                    "No behavior change was found in the code, so there is no flow to draw."
                else ->
                    "The changed functions are not in the index of the files on disk, " +
                        "so their flow cannot be drawn."
            }
            choices += DiagramChoice(kind = "none", blurb = why)
        }

        return choices
    }

    /**
     * For example odds(1, 4) gives "1 of 4 changed files is"; any other count takes "are".
     */
    private fun odds(changed: Int, total: Int): String =
        "$changed of $total changed files " + if (changed == 1) "is" else "are"

    /**
     * An empty scope adds no suffix; "prod" gives " in prod".
     */
    private fun scopeNote(scope: String): String = if (scope.isEmpty()) "" else " in $scope"

    // Labels that mark a finding as a branch inside one function.
    private val BRANCH_KEYWORDS = setOf("exit", "failure", "guard", "condition")
}
