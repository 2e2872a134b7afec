/*
 * Records one review on a pull: its reviewer, state and time.
 */
package com.altatix.codereview.github.week

import java.time.Instant

/**
 * PullRecord.firstReview skips reviews whose author is null.
 */
data class PullReview(val author: String?, val state: String, val at: Instant)
