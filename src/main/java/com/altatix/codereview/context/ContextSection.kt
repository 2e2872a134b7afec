package com.altatix.codereview.context

/**
 * One titled chunk of context text.
 */
data class ContextSection(
    val title: String,
    val text: String,
)
