package com.altatix.codereview.github.week

/** One repository's pulls plus whether the search covered them in full. */
data class Searched(val pulls: List<PullRecord>, val complete: Boolean)
