package com.altatix.codereview.analysis.delta

/**
 * Where a finding now stands, read against the run before.
 */
enum class RunMark(
    val id: String,
) {
    /**
     * Present in the run before but no longer found now.
     */
    FIXED_SINCE("fixed_since"),
    STILL_THERE("still_there"),
    NEW("new"),
}
