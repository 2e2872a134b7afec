/*
 * Keeps named cache entries, each a report callback and a clear callback, plus the disk
 * directories caches use, in concurrent collections so registration can happen from any thread.
 * reports walks the entries in name order; clearAll clears each one. CacheConfig derives a
 * per-cache folder from a title and format version under one root.
 */
package app.review

import com.altatix.cache.CacheReport
import com.altatix.cache.DiskPolicy
import com.altatix.cache.MemoryPolicy
import com.altatix.cache.ReportingCache
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.ConcurrentHashMap

/**
 * The caches a host lists and clears, by name, and the disk directories they keep answers in.
 * [ReviewToolkit.setCaches] registers the toolkit's caches here.
 */
class CacheRegistry {
    /**
     * Holds callbacks rather than the cache itself, so any source can register without being a
     * ReportingCache.
     */
    private class Entry(val report: () -> CacheReport, val clear: () -> Unit)

    private val entries = ConcurrentHashMap<String, Entry>()
    private val folders = ConcurrentHashMap.newKeySet<Path>()

    /** The disk directories registered so far. */
    val directories: Set<Path> get() = folders.toSet()

    /**
     * Wraps a ReportingCache; its report is asked for under the same name it is registered with.
     */
    fun register(name: String, cache: ReportingCache) =
        register(name = name, report = { cache.report(name) }, clear = cache::clear)

    /** A later registration under the same [name] replaces the earlier one. */
    fun register(name: String, report: () -> CacheReport, clear: () -> Unit) {
        entries[name] = Entry(report, clear)
    }

    fun addDirectory(directory: Path) {
        folders.add(directory)
    }

    /** One report per registered cache, by name. */
    fun reports(): List<CacheReport> = entries.toSortedMap().map { (_, entry) -> entry.report() }

    /** Empties every registered cache. */
    fun clearAll() = entries.values.forEach { it.clear() }

    companion object {
        /** The policy as a short note, e.g. "memory: 50 entries, 10 min". */
        fun describe(policy: MemoryPolicy): String =
            "memory: ${policy.entries} entries, ${policy.ttl.toMinutes()} min" +
                (policy.maxWeightBytes?.let { ", up to ${it / 1024} KiB" } ?: "")
    }
}

/** Where the host lets caches keep answers on disk: one folder per cache under [root]. */
class CacheConfig(private val root: Path) {
    /**
     * The folder of the cache titled [title] at format [version], created when missing; null when
     * it cannot be created. A new [version] starts an empty folder.
     */
    fun openDirectory(title: String, version: Int, policy: DiskPolicy): Path? {
        // Example: title "Rule Scores!" becomes slug "rule-scores", and version 2 opens
        // root/rule-scores/v2.
        val slug = title.lowercase().replace(Regex("[^a-z0-9]+"), "-").trim('-')
        // createDirectories also succeeds when the folder exists; an IO failure yields null
        // instead of an exception.
        return runCatching { Files.createDirectories(root.resolve(slug).resolve("v$version")) }.getOrNull()
    }
}
