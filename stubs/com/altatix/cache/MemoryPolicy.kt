// Stands in for the maker's com.altatix.cache module (no registry serves it): how many answers a
// cache keeps in memory, for how long, and up to what total weight.
package com.altatix.cache

import java.time.Duration

/**
 * At most [entries] answers, each for [ttl] after it was stored; when [maxWeightBytes] is set, the
 * least recently used answers also go once the kept answers weigh more than that.
 */
data class MemoryPolicy(
    val entries: Long,
    val ttl: Duration,
    val maxWeightBytes: Long? = null,
)
