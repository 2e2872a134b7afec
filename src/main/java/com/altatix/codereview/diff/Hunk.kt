/*
 * Groups a list of line edits with the base and head line ranges they span.
 */
package com.altatix.codereview.diff

import com.altatix.client.response.LineEditResponse

data class Hunk(
    val baseFrom: Int,
    val baseTo: Int,
    val headFrom: Int,
    val headTo: Int,
    val edits: List<LineEditResponse>
)
