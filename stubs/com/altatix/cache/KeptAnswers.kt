// Stands in for the maker's com.altatix.cache module (no registry serves it): finished answers kept
// by key in memory and, once a directory is attached, on disk.
package com.altatix.cache

import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.withContext

/**
 * Keeps the answers that [keep] accepts, under a key made of the base folder, the ref and the
 * caller's key. Answers are kept in memory by [policy]; with a disk directory attached they are
 * also written there as [serialize] gives them and read back with [deserialize]. Callers asking
 * for the same key at the same time share one computation, run in [scope].
 */
class KeptAnswers<T : Any>(
    private val scope: CoroutineScope,
    private val policy: MemoryPolicy,
    private val serialize: (T) -> ByteArray,
    private val deserialize: (ByteArray) -> T,
    private val keep: (T) -> Boolean,
) : ReportingCache {
    private val memory = MemoryStore<String, T>(policy)
    private val disk = AtomicReference<DiskStore?>(null)
    private val running = ConcurrentHashMap<String, Deferred<T>>()
    private val hits = AtomicLong()
    private val diskHits = AtomicLong()
    private val fetches = AtomicLong()
    private val failures = AtomicLong()

    /** Keeps answers in [store] as well, and reads answers kept there before. */
    fun attachDisk(store: DiskStore) {
        disk.set(store)
    }

    suspend fun getOrCompute(baseDir: String, ref: String, baseKey: String, compute: suspend () -> T): T {
        val key = keyOf(baseDir, ref, baseKey)
        memory.get(key)?.let {
            hits.incrementAndGet()
            return it
        }
        readDisk(key)?.let {
            diskHits.incrementAndGet()
            memory.put(key, it)
            return it
        }
        val deferred = running.computeIfAbsent(key) {
            // Started lazily, on the first await, so the entry is stored before it can remove itself.
            scope.async(start = CoroutineStart.LAZY) {
                try {
                    fetches.incrementAndGet()
                    val answer = compute()
                    if (keep(answer)) {
                        memory.put(key, answer)
                        writeDisk(key, answer)
                    }
                    answer
                } catch (e: Throwable) {
                    failures.incrementAndGet()
                    throw e
                } finally {
                    running.remove(key)
                }
            }
        }
        return deferred.await()
    }

    override fun report(name: String): CacheReport =
        CacheReport(
            name = name,
            kind = if (disk.get() != null) "memory+disk" else "memory",
            entries = memory.size(),
            hits = hits.get() + diskHits.get(),
            fetches = fetches.get(),
            failures = failures.get(),
            note = "${diskHits.get()} read from disk",
        )

    /** Drops the answers kept in memory; the disk copies stay and are read again on next use. */
    override fun clear() {
        memory.clear()
    }

    // A disk copy that cannot be read or written counts as none; the memory copy stays current.
    private suspend fun readDisk(key: String): T? {
        val store = disk.get() ?: return null
        return withContext(Dispatchers.IO) {
            runCatching { store.get(key, "answer")?.let(deserialize) }.getOrNull()
        }
    }

    private suspend fun writeDisk(key: String, answer: T) {
        val store = disk.get() ?: return
        withContext(Dispatchers.IO) {
            runCatching { store.put(key, "answer", serialize(answer)) }
        }
    }

    companion object {
        /** A SHA-256 hex key over [parts]; a null part and an empty one give different keys. */
        fun keyOf(vararg parts: String?): String {
            val digest = MessageDigest.getInstance("SHA-256")
            for (part in parts) {
                if (part == null) {
                    digest.update(0)
                } else {
                    digest.update(1)
                    val bytes = part.toByteArray(Charsets.UTF_8)
                    digest.update(bytes.size.toString().toByteArray())
                    digest.update(':'.code.toByte())
                    digest.update(bytes)
                }
            }
            return digest.digest().joinToString("") { "%02x".format(it) }
        }
    }
}
