// Stands in for the maker's com.altatix.cache module (no registry serves it): what a cache reports
// about itself.
package com.altatix.cache

data class CacheReport(
    val name: String,
    val kind: String,
    val entries: Int,
    val hits: Long,
    val fetches: Long,
    val failures: Long,
    val note: String,
)

/** A cache that can report on itself and be emptied, as a cache registry lists and clears them. */
interface ReportingCache {
    fun report(name: String): CacheReport

    fun clear()
}
