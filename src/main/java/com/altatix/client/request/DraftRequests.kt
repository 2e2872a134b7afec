/*
 * Models the bodies of the draft review requests, each keyed by the same base and head pair:
 * starting a review of the range, adding or updating a single comment, setting the summary and
 * event, and posting the draft to a pull request. Optional fields are nullable or default to empty
 * lists, so a caller sets only what it needs. When Jackson's Kotlin module reads these classes, a
 * missing field takes its default.
 */
package com.altatix.client.request

import com.altatix.client.response.ReviewRequirement

/** Starts an AI draft review of `base..head`. */
data class DraftReviewRequest(
    val base: String,
    val head: String,
    val files: List<String> = emptyList(),
    val pullRequest: Int? = null,
    val strictness: String? = null,
    val personas: List<String> = emptyList(),
    val lenses: List<String> = emptyList(),
    val focus: String? = null,
    val requirements: List<ReviewRequirement> = emptyList(),
    val checklist: ReviewChecklist? = null,
)

/** A reviewer-selected checklist: its label and its files, path to contents. */
data class ReviewChecklist(
    val label: String,
    val files: Map<String, String> = emptyMap(),
)

/**
 * Adds a reviewer comment on one line of a file; side and startLine are optional, and startLine
 * widens the comment into a span that ends at line.
 */
data class DraftCommentAddRequest(
    val base: String,
    val head: String,
    val file: String,
    val side: String? = null,
    val line: Int,
    val startLine: Int? = null,
    val body: String,
)

/**
 * Changes a comment by id; body and status are both nullable, so one request can carry either or
 * both.
 */
data class DraftCommentUpdateRequest(
    val base: String,
    val head: String,
    val id: String,
    val body: String? = null,
    val status: String? = null,
)

data class DraftSummaryRequest(
    val base: String,
    val head: String,
    val summary: String? = null,
    val event: String? = null,
    val pullRequest: Int? = null,
)

/** Posts the draft as a pull-request review. */
data class PostReviewRequest(
    val base: String,
    val head: String,
    val pullRequest: Int,
    val event: String,
    val confirm: Boolean = false,
    val includeSummary: Boolean = true,
    val evidence: Evidence? = null,
) {
    /** What evidence goes with the review: files pushed to the evidence branch and the notes chosen. */
    data class Evidence(
        val files: List<String> = emptyList(),
        val delta: Boolean = false,
        val plan: Boolean = false,
        val scores: Boolean = false,
    )
}
