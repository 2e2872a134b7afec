package com.altatix.codereview.github

import app.review.ApiException

/**
 * What one ask of the provider's pull-request list covers.
 *
 * Plain strings rather than enums, each checked against its allowed values when built.
 */
public data class PullRequestQuery(
    val state: String = "open",
    val sort: String = "created",
    val direction: String = "desc",
    val page: Int = 1,
    val perPage: Int = 50,
) {
    /**
     * Every instance passes these checks, so toQueryString never emits a value outside the lists
     * below. Any failure throws ApiException with code PULLS_QUERY.
     */
    init {
        require(STATES.contains(state), "state", state, STATES)
        require(SORTS.contains(sort), "sort", sort, SORTS)
        require(DIRECTIONS.contains(direction), "direction", direction, DIRECTIONS)
        if (page < 1) {
            throw ApiException("PULLS_QUERY", "A page is counted from 1, not $page.")
        }
        // The range is inclusive: 100 passes, while 0 and 101 throw.
        if (perPage !in 1..MAX_PER_PAGE) {
            throw ApiException(
                "PULLS_QUERY",
                "GitHub lists 1 to $MAX_PER_PAGE pull requests a page, not $perPage.",
            )
        }
    }

    /** The query string for the provider's pull-request list. */
    public fun toQueryString(): String =
        "state=$state&sort=$sort&direction=$direction&per_page=$perPage&page=$page"

    public companion object {
        public const val MAX_PER_PAGE: Int = 100

        /**
         * Membership is case-sensitive, so "Open" is rejected.
         */
        public val STATES: List<String> = listOf("open", "closed", "all")
        public val SORTS: List<String> = listOf("created", "updated", "popularity", "long-running")
        public val DIRECTIONS: List<String> = listOf("desc", "asc")

        /**
         * Build from raw settings. Blank or absent input falls back to the default query; a page or
         * page size that is present must be a whole number, and every value is checked at this type.
         */
        public fun parse(
            state: String?,
            sort: String?,
            direction: String?,
            page: String?,
            perPage: String?,
        ): PullRequestQuery {
            // Fallbacks reuse the constructor defaults: open, created, desc, page 1, 50 a page.
            val defaults = PullRequestQuery()
            return PullRequestQuery(
                state = state?.takeIf { it.isNotBlank() } ?: defaults.state,
                sort = sort?.takeIf { it.isNotBlank() } ?: defaults.sort,
                direction = direction?.takeIf { it.isNotBlank() } ?: defaults.direction,
                page = parseInt("page", page) ?: defaults.page,
                perPage = parseInt("perPage", perPage) ?: defaults.perPage,
            )
        }

        private fun parseInt(name: String, value: String?): Int? {
            // Null or blank input returns null so the default applies. " 5" is not blank, but
            // toIntOrNull rejects it and throws. "-3" parses and then fails the init check.
            val present = value?.takeIf { it.isNotBlank() } ?: return null
            return present.toIntOrNull()
                ?: throw ApiException("PULLS_QUERY", "$name must be a whole number, not \"$present\".")
        }

        /**
         * The four-argument calls in init resolve here and throw ApiException.
         */
        private fun require(valid: Boolean, name: String, value: String, allowed: List<String>) {
            if (!valid) {
                throw ApiException(
                    "PULLS_QUERY",
                    "$name must be one of ${allowed.joinToString(", ")}, not \"$value\".",
                )
            }
        }
    }
}
