package com.altatix.codereview.github.week

import com.altatix.codereview.github.PullListKey

/**
 * Identity of one saved history.
 *
 * [scope] is the three parts joined into one string with a `|` between them.
 */
data class HistoryKey(
    val api: String,
    val repository: String,
    val account: String,
) {
    val scope: String get() = "$api|$repository|$account"

    companion object {
        /**
         * Stores account as PullListKey.sha256Hex gives it; the constructor keeps account
         * unchanged.
         */
        fun create(api: String, repository: String, account: String): HistoryKey =
            HistoryKey(api = api, repository = repository, account = with(PullListKey) { account.sha256Hex() })
    }
}
