package app.review

import java.nio.file.Path

/**
 * What one analysis runs over: the files with their lines and changed line numbers, the folder,
 * the rule source, the revision analyzed ("WORKTREE" for the working tree), and for a base side
 * the head revision it is compared with.
 */
data class AnalysisRequest(
    val changedLines: List<ChangedLines>,
    val repoPath: Path?,
    val fileSource: RuleSet = RuleSet.empty(),
    val headSha: String? = null,
    val repository: String? = null,
    val headRevision: String? = null,
    val branch: String? = null,
    val ruleOverrides: Map<String, String>? = null,
)
