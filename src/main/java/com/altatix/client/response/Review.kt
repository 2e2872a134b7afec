/*
 * Models a review range: the envelope of changed files and cases, the symbol changes of a case,
 * the diff of a file, and code locations. Cases list their files by path. Symbol changes carry a
 * line span for each side through ChangeSide. A diff pairs the texts of both sides with
 * LineEditResponse entries.
 */
package com.altatix.client.response

/** The review envelope of `base..head`: both revisions, the changed files and the review cases. */
data class ReviewResponse(
    val repository: String,
    val base: ReviewRevision,
    val head: ReviewRevision,
    val changedFiles: List<FileChange>,
    val cases: List<ReviewCaseSummary> = emptyList(),
    val casesReady: Boolean = false,
)

/** One side of a review range: its label (branch, ref or `WORKTREE`) and commit, null for the working tree. */
data class ReviewRevision(
    val label: String,
    val sha: String?,
)

/** A file changed in the range. */
data class FileChange(
    val path: String,
    val oldPath: String?,
    val status: String,
    val added: Int = 0,
    val removed: Int = 0,
)

/** One review case: a behaviour change with the files it touches and the reasons it was formed. */
data class ReviewCaseSummary(
    val id: String,
    val kind: String,
    val title: String,
    val files: List<String>,
    val reasons: List<CaseReason> = emptyList(),
)

/**
 * A reason a case was formed; detail defaults to empty when the field is absent.
 */
data class CaseReason(val label: String, val detail: String = "")

/** The detail of one case: the symbol changes it is made of. */
data class ReviewCaseResponse(
    val id: String,
    val changes: List<SymbolChange>,
)

/** A changed declaration: where it was and is, who calls it, and what the engine found on it. */
data class SymbolChange(
    val owner: String,
    val name: String,
    val file: String,
    val head: ChangeSide?,
    val base: ChangeSide?,
    val symbolId: String? = null,
    val callers: Int? = null,
    val findings: List<ReviewFinding> = emptyList(),
    val baseFile: String? = null,
)

/** A declaration's lines on one side of the change. */
data class ChangeSide(
    val startLine: Int,
    val endLine: Int,
    val signature: String? = null,
)

/**
 * A finding code with its title.
 */
data class ReviewFinding(
    val code: String,
    val title: String,
)

/** One file's texts on both sides and its line edits. */
data class ReviewDiffResponse(
    val base: String?,
    val head: String?,
    val edits: List<LineEditResponse>,
)

/**
 * One edit, given as a start and a line count on each side; the two counts can differ, as when
 * lines are only added.
 */
data class LineEditResponse(
    val baseStart: Int,
    val baseLines: Int,
    val headStart: Int,
    val headLines: Int,
)

/** A line range in a file, on the base or head side. */
data class CodeLocation(
    val file: String,
    val startLine: Int,
    val endLine: Int,
    val side: String? = null,
)
