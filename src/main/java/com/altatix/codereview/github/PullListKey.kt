package com.altatix.codereview.github

import java.security.MessageDigest

/**
 * The cache identity for one saved pull-request list: the API, the repository, a digest of the
 * account and the list's query string.
 */
public data class PullListKey(
    val api: String,
    val repository: String,
    val account: String,
    val query: String,
) {
    /**
     * Only a 32-character digest of the account is stored. The query string includes page and page
     * size, so each page of a list gets its own key.
     */
    public companion object {
        /** One key for one provider's list, with the account kept only as a digest. */
        public fun create(
            api: String,
            repository: String,
            account: String,
            query: PullRequestQuery,
        ): PullListKey = PullListKey(
            api = api,
            repository = repository,
            account = account.sha256Hex(),
            query = query.toQueryString(),
        )

        // The first 16 bytes of the SHA-256 digest, as lowercase hex.
        public fun String.sha256Hex(): String =
            MessageDigest.getInstance("SHA-256")
                .digest(toByteArray(Charsets.UTF_8))
                .take(16)
                .joinToString("") { "%02x".format(it) }
    }
}
