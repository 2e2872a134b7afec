// Stands in for the maker's com.altatix.cache module (no registry serves it): answers kept by key
// and revalidated with the ETag they came with.
package com.altatix.cache

import java.time.Duration
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async

/**
 * Keeps each key's answer with its ETag and freshness. A fresh answer is handed out as is; a stale
 * one, or any on refresh, is revalidated: the fetch gets the kept ETag, and an
 * [Answer.Unchanged] keeps the kept answer, fresh again. Callers asking for the same key at the
 * same time share one fetch, run in [scope]. [nanoSource] gives the time in nanoseconds.
 */
class RevalidatingCache<K : Any, V : Any>(
    private val scope: CoroutineScope,
    private val policy: MemoryPolicy,
    nanoSource: (() -> Long)? = null,
) : ReportingCache {
    /** What a fetch answers: the kept answer still holds, or a new value with its ETag. */
    sealed class Answer<out V> {
        abstract val freshness: Duration

        class Unchanged(override val freshness: Duration) : Answer<Nothing>()

        class Changed<out V>(val value: V, val etag: String?, override val freshness: Duration) : Answer<V>()
    }

    private class Kept<V>(val value: V, val etag: String?, val freshUntil: Long)

    private val now: () -> Long = nanoSource ?: System::nanoTime
    private val kept = MemoryStore<K, Kept<V>>(policy, now)
    private val running = ConcurrentHashMap<K, Deferred<V>>()
    private val hits = AtomicLong()
    private val fetches = AtomicLong()
    private val unchanged = AtomicLong()
    private val failures = AtomicLong()

    /** The answer for [key]; [fetch] gets the kept ETag, or null when nothing is kept. */
    suspend fun get(key: K, refresh: Boolean, fetch: suspend (etag: String?) -> Answer<V>): V {
        val current = kept.get(key)
        if (current != null && !refresh && now() < current.freshUntil) {
            hits.incrementAndGet()
            return current.value
        }
        val deferred = running.computeIfAbsent(key) {
            // Started lazily, on the first await, so the entry is stored before it can remove itself.
            scope.async(start = CoroutineStart.LAZY) {
                try {
                    revalidate(key, fetch)
                } finally {
                    running.remove(key)
                }
            }
        }
        return deferred.await()
    }

    private suspend fun revalidate(key: K, fetch: suspend (etag: String?) -> Answer<V>): V {
        val current = kept.get(key)
        fetches.incrementAndGet()
        val answer = try {
            fetch(current?.etag)
        } catch (e: Throwable) {
            failures.incrementAndGet()
            throw e
        }
        return when (answer) {
            is Answer.Unchanged -> {
                checkNotNull(current) { "An unchanged answer came back for $key, but none is kept." }
                unchanged.incrementAndGet()
                kept.put(key, Kept(current.value, current.etag, now() + answer.freshness.toNanos()))
                current.value
            }
            is Answer.Changed -> {
                kept.put(key, Kept(answer.value, answer.etag, now() + answer.freshness.toNanos()))
                answer.value
            }
        }
    }

    /** Drops every kept answer whose key matches [predicate]. */
    fun invalidateWhere(predicate: (K) -> Boolean) {
        kept.removeIf(predicate)
    }

    override fun clear() {
        kept.clear()
    }

    override fun report(name: String): CacheReport =
        CacheReport(
            name = name,
            kind = "memory",
            entries = kept.size(),
            hits = hits.get(),
            fetches = fetches.get(),
            failures = failures.get(),
            note = "${unchanged.get()} revalidated unchanged",
        )
}
