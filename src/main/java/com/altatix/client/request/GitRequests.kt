/*
 * Models the bodies that commit chosen paths and optionally push them, push alone, and open a pull
 * request against base.
 */
package com.altatix.client.request

data class CommitRequest(
    val paths: List<String>,
    val message: String,
    val push: Boolean = false,
    val base: String? = null,
    val head: String? = null,
    val acknowledged: Boolean = false,
)

data class PushRequest(
    val base: String? = null,
    val head: String? = null,
    val acknowledged: Boolean = false,
)

data class CreatePullRequestRequest(
    val title: String,
    val body: String,
    val base: String,
    val draft: Boolean = false,
)
