package com.altatix.codereview.rule

import org.eclipse.jgit.ignore.FastIgnoreRule

/**
 * A review rule with an [id], a [title], and the [paths] it [appliesTo], whose
 * [text] is the guidance for changed files that touch those paths. Rules with
 * no `paths` apply to every changed file.
 */
data class ReviewRule(
    val id: String,
    val title: String,
    val text: String,
    val paths: List<String> = emptyList(),
    val enabled: Boolean = true,
) {
    private val patterns: List<FastIgnoreRule> by lazy {
        // Patterns that fail to parse are dropped, so a rule whose paths all fail matches nothing
        // rather than everything.
        paths.mapNotNull { runCatching { FastIgnoreRule(it) }.getOrNull() }
    }

    /** Whether this rule covers [path]. An empty [paths] list matches every path. */
    fun appliesTo(path: String): Boolean {
        if (paths.isEmpty()) return true
        // The false argument matches the path as a file, not a directory.
        return patterns.any { it.isMatch(path, false) }
    }
}
