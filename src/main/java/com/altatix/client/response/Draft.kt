/*
 * Models draft reviews in full: the draft with its comments, walkthrough, requirement verdicts,
 * live events and log; the lighter progress poll; the posted result; and the history, run and
 * option lists around them. ReviewDraftResponse nests most of the other types.
 * PostedReviewResponse wraps a whole ReviewDraftResponse after posting. Live events and log lines
 * carry a seq number that orders them.
 */
package com.altatix.client.response

/** The saved or running draft review of a range, as the review UI shows it. */
data class ReviewDraftResponse(
    val base: String,
    val head: String,
    val status: String,
    val message: String?,
    val summary: String,
    val event: String,
    val comments: List<DraftCommentResponse>,
    val pullRequest: Int?,
    val postedUrl: String?,
    val postedAt: Long?,
    val model: String?,
    val provider: String?,
    val updatedAt: Long?,
    val cases: Int,
    val threads: Int,
    val walk: List<WalkStepResponse>,
    val linesRead: Int,
    val failures: Int,
    val activity: String?,
    val runningCases: List<String>,
    val total: Int,
    val finished: Int,
    val strictness: String,
    val personas: List<String>,
    val proposed: Int?,
    val dropped: List<String>,
    val omitted: List<String>,
    val requirements: List<RequirementVerdictResponse>,
    val events: List<DraftLiveEvent>,
    val usage: DraftUsageResponse?,
    val transcript: List<DraftLogLine>,
)

/**
 * One drafted comment; origin and persona say where it came from, status, edited and posted give
 * its state, and evidence may be null.
 */
data class DraftCommentResponse(
    val id: String,
    val file: String,
    val side: String,
    val line: Int,
    val startLine: Int?,
    val body: String,
    val severity: String,
    val origin: String,
    val originLabel: String?,
    val persona: String?,
    val personaName: String?,
    val status: String,
    val edited: Boolean,
    val covered: Boolean,
    val note: String?,
    val posted: Boolean,
    val evidence: CommentEvidence?,
    val provider: String?,
)

/** Why a blocker or concern holds: the trigger, what should and does happen, the trace and how to prove it. */
data class CommentEvidence(
    val trigger: String,
    val expected: String,
    val actual: String,
    val steps: List<EvidenceStep>,
    val contract: String,
)

/**
 * One point of an evidence trace: a file line and the note on what happens there.
 */
data class EvidenceStep(
    val file: String,
    val line: Int,
    val note: String,
)

/** One stop of the walkthrough: a hunk, what the reviewer thought and whether it led to comments. */
data class WalkStepResponse(
    val file: String,
    val hunk: Int,
    val side: String,
    val line: Int,
    val endLine: Int,
    val thinking: String? = null,
    val action: String = "skip",
    val reason: String? = null,
    val commentIds: List<String> = emptyList(),
    val missingThinking: Boolean = false,
    val chapter: WalkChapterResponse? = null,
)

/** A chapter of the walkthrough: what its hunks do together, and the behaviour before and after when known. */
data class WalkChapterResponse(
    val id: String,
    val title: String,
    val purpose: String,
    val before: String? = null,
    val after: String? = null,
)

/** The review's verdict on one requirement: met, unmet or unclear, and why. */
data class RequirementVerdictResponse(
    val requirementId: String,
    val verdict: String,
    val why: String,
    val file: String? = null,
    val line: Int? = null,
    val evidence: CommentEvidence? = null,
) {
    // Holds the accepted verdict values; verdict is a plain String, so nothing in the class forces
    // it into this set.
    companion object {
        val VERDICTS: Set<String> = setOf("met", "unmet", "unclear")
    }
}

/** A requirement the review checks the change against. */
data class ReviewRequirement(
    val id: String,
    val kind: String,
    val title: String,
    val `when`: String,
    val before: String,
    val after: String,
    val check: String,
)

/** One live event of a running draft (a file read, a search, a stop), in sequence. */
data class DraftLiveEvent(
    val seq: Int,
    val kind: String,
    val title: String,
    val path: String? = null,
    val detail: String? = null,
    val source: String? = null,
    val startLine: Int? = null,
    val endLine: Int? = null,
    val tool: String? = null,
    val summary: String? = null,
    val args: List<String> = emptyList(),
    val side: String? = null,
    val verdict: String? = null,
)

/** One line of a review run's log. */
data class DraftLogLine(
    val seq: Int,
    val at: Long,
    val checkpoint: Int?,
    val kind: String,
    val message: String,
    val step: String? = null,
    val booklet: Int? = null,
    val chapter: String? = null,
    val parent: String? = null,
)

/**
 * Counts model calls, input and output tokens and elapsed time for a run; finishedAt is nullable
 * while startedAt is not.
 */
data class DraftUsageResponse(
    val calls: Int,
    val inputTokens: Long,
    val outputTokens: Long,
    val elapsedMillis: Long,
    val startedAt: Long,
    val finishedAt: Long?,
    val model: String?,
)

/** The progress of a draft run; `status` alone when there is none or it ended. */
data class DraftProgressResponse(
    val status: String,
    val runId: String? = null,
    val total: Int = 0,
    val finished: Int = 0,
    val currentCase: String? = null,
    val cases: List<String> = emptyList(),
    val stepTotal: Int = 0,
    val stepsDone: Int = 0,
    val usage: DraftUsageResponse? = null,
    val events: List<DraftLiveEvent> = emptyList(),
    val fresh: Boolean = false,
    val lines: List<DraftLogLine> = emptyList(),
)

/**
 * The posted review: its URL, its inline and outside counts, and the draft as it stands after
 * posting.
 */
data class PostedReviewResponse(
    val url: String,
    val inline: Int,
    val outside: Int,
    val draft: ReviewDraftResponse,
)

/**
 * One past draft of a range, summarised by counts rather than by its comments.
 */
data class ReviewHistoryEntryResponse(
    val id: String,
    val createdAt: Long,
    val updatedAt: Long?,
    val reason: String,
    val model: String?,
    val strictness: String?,
    val personas: List<String>,
    val comments: Int,
    val approved: Int,
    val postedUrl: String?,
    val summary: String,
)

/**
 * A range already reviewed, identified by its head, with comment and posted counts and whether it
 * had a summary.
 */
data class ReviewedRangeResponse(
    val head: String,
    val pullRequest: Int?,
    val comments: Int,
    val posted: Int,
    val summary: Boolean,
    val model: String?,
    val postedUrl: String?,
    val postedAt: Long?,
    val updatedAt: Long,
)

/**
 * One review run, with its model and token totals and two logs, the run log and the test log, both
 * as DraftLogLine lists.
 */
data class ReviewRunResponse(
    val id: String,
    val startedAt: Long,
    val endedAt: Long?,
    val state: String,
    val provider: String?,
    val model: String?,
    val comments: Int,
    val calls: Int,
    val inputTokens: Long,
    val outputTokens: Long,
    val testState: String?,
    val log: List<DraftLogLine>,
    val testLog: List<DraftLogLine>,
)

/** What a draft review can be run with: strictness modes, personas for the change, and models. */
data class ReviewOptionsResponse(
    val strictness: List<ReviewModeResponse>,
    val personas: List<ReviewPersonaResponse>,
    val models: List<ModelGroupResponse>,
)

/**
 * A strictness mode offered for a draft, as ReviewOptionsResponse lists them.
 */
data class ReviewModeResponse(val id: String, val label: String, val description: String)

/**
 * A review lens, in the same shape as ReviewModeResponse.
 */
data class ReviewLensResponse(val id: String, val label: String, val description: String)

/** A reviewer persona; `files` counts the changed files it matches. */
data class ReviewPersonaResponse(
    val id: String,
    val name: String,
    val description: String,
    val files: Int = 0,
)

/** The models of one provider that a draft can use. */
data class ModelGroupResponse(
    val provider: String,
    val models: List<String>,
)

/** Something still open before a commit: an unreviewed case, a running analysis or a drafted comment. */
data class OpenConcernResponse(
    val kind: String,
    val title: String,
    val detail: String,
    val ref: String? = null,
    val file: String? = null,
    val line: Int? = null,
)
