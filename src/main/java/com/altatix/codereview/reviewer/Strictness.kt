/*
 * Defines the review levels, each of which sets its round count, allowed severities and the
 * instruction text sent to the reviewer. `parse` turns user text into a level, and `toResponses`
 * exposes the levels to clients. `atLeast` compares levels by declaration order, so each stricter
 * level must be declared after the looser ones.
 */
package com.altatix.codereview.reviewer

import com.altatix.client.response.ReviewModeResponse

/**
 * How aggressive the review is allowed to be.
 */
enum class Strictness(
    val id: String,
    val label: String,
    val description: String,
    val rounds: Int,
    val severities: Set<String>,
    val instructions: String,
) {
    /**
     * Allows only two severities over two rounds.
     */
    DEFAULT(
        id = "default",
        label = "Default",
        description = "Breaks with evidence, missing tests, unclear code that will cost the next reader",
        rounds = 2,
        severities = setOf("blocker", "concern"),
        instructions = "Comment on every break you can prove, risky behavior changes, missing tests for changed behavior, and unclear code that will cost the next reader. Skip pure style preferences.",
    ),
    /**
     * Declared second, so its ordinal is 1: STRICT.atLeast(DEFAULT) is true, and
     * DEFAULT.atLeast(STRICT) is false.
     */
    STRICT(
        id = "strict",
        label = "Strict",
        description = "Also design, error handling, naming and conventions, with small things marked as nits",
        rounds = 6,
        severities = setOf("blocker", "concern", "question", "nit"),
        instructions = "Audit exhaustively: everything a default audit covers, chasing each lead through the codebase until it breaks or holds, plus design and responsibilities, error handling, naming, consistency with the codebase's conventions, and test quality. Mark small ones as nit. Expect to leave a comment on most changed files.",
    );

    /** Whether this level is at least as strict as [other]. */
    fun atLeast(other: Strictness): Boolean = ordinal >= other.ordinal

    companion object {
        /**
         * Trims and lowercases the input, so " Nitpicky " yields STRICT; null, blank or unknown
         * text falls back to DEFAULT.
         */
        fun parse(value: String?): Strictness = when (value?.trim()?.lowercase()) {
            "strict", "nitpicky" -> STRICT
            else -> DEFAULT
        }

        /**
         * The list follows declaration order, so DEFAULT comes first.
         */
        fun toResponses(): List<ReviewModeResponse> = entries.map {
            ReviewModeResponse(it.id, it.label, it.description)
        }
    }
}
