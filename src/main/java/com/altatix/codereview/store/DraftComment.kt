/*
 * Holds one review comment anchored to a file, side and line, with its body, severity, origin and
 * a status string; the edited, posted, persona and evidence fields default to false or null.
 */
package com.altatix.codereview.store

import com.altatix.client.response.CommentEvidence

data class DraftComment(
    val id: String,
    val file: String,
    val side: String,
    val line: Int,
    val startLine: Int?,
    val body: String,
    val severity: String,
    val origin: String,
    val originLabel: String?,
    val status: String,
    val edited: Boolean = false,
    val posted: Boolean = false,
    val persona: String? = null,
    val evidence: CommentEvidence? = null,
) {
    companion object {
        const val DRAFT = "draft"
        const val APPROVED = "approved"
        const val DISMISSED = "dismissed"
        /**
         * Gathers the three status constants above into one set; the status field itself is a
         * plain String.
         */
        val STATUSES = setOf(DRAFT, APPROVED, DISMISSED)
    }
}
