/*
 * Carries one status as three plain strings: state, description and sha.
 */
package com.altatix.codereview.github

public data class StatusSet(val state: String, val description: String, val sha: String)
