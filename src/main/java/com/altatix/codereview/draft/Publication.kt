/*
 * Immutable value pairing a url string with three Int fields, compared by value.
 */
package com.altatix.codereview.draft

data class Publication(val url: String, val pullRequest: Int, val inline: Int, val outside: Int)
