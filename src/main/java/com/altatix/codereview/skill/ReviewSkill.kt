package com.altatix.codereview.skill

import app.review.ReviewContext

/**
 * A playbook the review agent can load on demand, rather than priming into
 * every prompt.
 *
 * [appliesWhen] is the gate that decides whether the skill is relevant to a
 * given review context.
 */
data class ReviewSkill(
    val id: String,
    val description: String,
    val tools: List<String>,
    val body: String,
    val appliesWhen: (ReviewContext) -> Boolean,
)
