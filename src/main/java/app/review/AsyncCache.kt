/*
 * Caches values in a MemoryStore and shares loads. getOrLoad registers one Deferred per key, and
 * every caller awaits that same Deferred. The first caller to finish stores the value and removes
 * the entry. All map access goes through the cache's own lock, and the hit, fetch and failure
 * counts feed report.
 */
package app.review

import com.altatix.cache.CacheReport
import com.altatix.cache.MemoryPolicy
import com.altatix.cache.MemoryStore
import com.altatix.cache.ReportingCache
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async

/**
 * An in-memory cache bounded by [policy] whose loads run in [scope]: callers asking for the same
 * key while it loads share the one load.
 */
class AsyncCache<K : Any, V : Any>(
    private val scope: CoroutineScope,
    private val policy: MemoryPolicy,
    nanoSource: (() -> Long)? = null,
    weigher: ((V) -> Long)? = null,
) : ReportingCache {
    private val values = MemoryStore<K, V>(policy, nanoSource, weigher)
    private val loading = HashMap<K, Deferred<V>>()
    private val hits = AtomicLong()
    private val fetches = AtomicLong()
    private val failures = AtomicLong()

    /** The kept value of [key], or the one [create] makes, kept from then on. */
    fun get(key: K, create: () -> V): V = synchronized(this) {
        // create runs while holding the lock, so other callers of the cache wait until it returns.
        values.get(key)?.also { hits.incrementAndGet() }
            ?: create().also { values.put(key, it); fetches.incrementAndGet() }
    }

    /** The kept value of [key], or the one [load] gives; a failed load keeps nothing. */
    suspend fun getOrLoad(key: K, load: suspend () -> V): V {
        val pending = synchronized(this) {
            // A hit returns from getOrLoad directly, without starting a load.
            values.get(key)?.let { hits.incrementAndGet(); return it }
            loading.getOrPut(key) {
                fetches.incrementAndGet()
                // Started in the cache's scope rather than the caller's, so a caller cancelled
                // while waiting does not cancel the load that others share.
                scope.async { load() }
            }
        }
        try {
            val value = pending.await()
            // Stored only if this load is still the one registered for the key.
            synchronized(this) { if (loading[key] === pending) values.put(key, value) }
            return value
        } catch (e: Throwable) {
            // Counted once for each waiter that sees the exception, including a waiter's own
            // cancellation.
            failures.incrementAndGet()
            throw e
        } finally {
            // Removed whether the load succeeded or failed, so the next call after a failure loads
            // again.
            synchronized(this) { if (loading[key] === pending) loading.remove(key) }
        }
    }

    fun invalidate(key: K) = synchronized(this) { values.remove(key) }

    fun size(): Int = values.size()

    override fun clear() = synchronized(this) { values.clear() }

    override fun report(name: String): CacheReport =
        CacheReport(name, "memory", size(), hits.get(), fetches.get(), failures.get(), CacheRegistry.describe(policy))
}
