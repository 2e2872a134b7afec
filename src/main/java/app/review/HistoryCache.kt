package app.review

import com.altatix.cache.CacheReport
import com.altatix.cache.DiskPolicy
import com.altatix.cache.MemoryPolicy
import com.altatix.client.Json
import com.altatix.codereview.github.week.HistoryKey
import com.altatix.codereview.github.week.KeptHistory
import com.altatix.codereview.github.week.PullHistory
import com.altatix.codereview.github.week.Searched
import java.time.Clock
import java.time.Duration
import java.time.Instant
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Keeps the pulls a search has turned up for each [HistoryKey], in memory and on disk,
 * and brings them up to date from GitHub in the background.
 */
class HistoryCache(
    private val scope: CoroutineScope,
    nanoSource: (() -> Long)?,
    private val clock: Clock,
) {
    /** Monotonic clock used for the staleness checks. */
    private val nowNanos: () -> Long = nanoSource ?: { System.nanoTime() }

    /** What is kept for one key; fields read together are read under [mutex]. */
    private class Entry {
        val mutex = Mutex()
        @Volatile
        var history: KeptHistory? = null

        /** Whether the disk copy has been looked at yet. */
        @Volatile
        var diskChecked = false
        @Volatile
        var syncedAt: Long? = null

        /** When the last search failed; holds back the next one for a while. */
        @Volatile
        var failedAt: Long? = null

        /** The earliest instant asked for so far. */
        @Volatile
        var askedFrom: Instant? = null

        /** Set when a refresh is due; the next search asks for what changed since the last check. */
        @Volatile
        var refreshDue = false
        @Volatile
        var job: Job? = null
        @Volatile
        var failed: String? = null
    }

    private val store = AsyncCache<HistoryKey, Entry>(scope, memoryPolicy, nanoSource)
    private val jobs = ConcurrentHashMap<HistoryKey, Job>()

    private val diskStore = AtomicReference<CacheHandle?>(null)
    fun setDiskStore(handle: CacheHandle) {
        diskStore.set(handle)
    }

    /** Bumped whenever kept state changes, so observers know to ask again. */
    private val version = MutableStateFlow(0L)
    val versionFlow: StateFlow<Long> = version.asStateFlow()

    private val memoryHits = AtomicLong()
    private val fetches = AtomicLong()
    private val diskReads = AtomicLong()
    private val failures = AtomicLong()

    /** How long a sync or a failure holds back the next search. */
    private val refreshInterval = Duration.ofSeconds(15)

    /** How far behind the current time a search is taken to be complete. */
    private val pullWindow: Duration = Duration.ofMinutes(2)

    /**
     * A null time counts as stale. With a 15 s interval, a sync 10 s ago is not stale and one 15 s
     * ago is.
     */
    private fun isStale(syncedAt: Long?, interval: Duration, now: Long): Boolean =
        syncedAt == null || now - syncedAt >= interval.toNanos()

    private fun toPullHistory(entry: Entry): PullHistory {
        val history = entry.history
        val pulls = history?.pulls ?: emptyList()
        // Nothing kept counts as complete.
        val complete = history?.complete ?: true

        // The last check plus two minutes, in epoch millis: a check at 12:00:00 gives 12:02:00.
        // Zero when nothing is kept.
        val plannedAt = history?.checkedAt?.plus(pullWindow)?.toEpochMilli() ?: 0L

        return PullHistory(
            pulls = pulls,
            complete = complete,
            fetchedAt = plannedAt,
            from = history?.from,
            loading = entry.job != null,
            failed = entry.failed,
        )
    }

    /**
     * Returns what is kept for [key]. When nothing usable is kept and [refresh] is set, a
     * search is started in the background on this cache's own scope.
     */
    suspend fun fetchPulls(
        key: HistoryKey,
        from: Instant,
        to: Instant,
        refresh: Boolean,
        query: QueryBuilder,
        search: (String) -> Searched,
    ): PullHistory {
        val entry = store.get(key) { Entry() }
        return entry.mutex.withLock {
            // Disk is read at most once per entry, under its mutex.
            if (!entry.diskChecked) {
                entry.diskChecked = true
                if (entry.history == null) {
                    entry.history = loadHistory(key).also { if (it != null) diskReads.incrementAndGet() }
                }
            }

            val history = entry.history

            // Remember the earliest instant any caller has asked for.
            val earliest = entry.askedFrom
            if (earliest == null || to < earliest) {
                entry.askedFrom = to
            }

            val now = nowNanos()
            // Only a kept history is marked; with none, the first full search runs.
            if (refresh && history != null && isStale(entry.syncedAt, refreshInterval, now)) {
                entry.refreshDue = true
            }

            // A miss when nothing is kept, a refresh is due, or the asked range reaches before the
            // oldest kept week.
            val fullMiss = history == null || entry.refreshDue || to < history.from
            if (!fullMiss) memoryHits.incrementAndGet()

            // At most one search per entry. After a failure, failedAt holds back a retry for
            // refreshInterval (15 s).
            if (fullMiss && refresh && entry.job == null &&
                isStale(entry.failedAt, refreshInterval, now)
            ) {
                entry.failed = null
                entry.failedAt = null

                // Started lazily so the job is in jobs before its body runs; otherwise the finally
                // could remove it first and leave a finished job in the map.
                val job = scope.launch(start = CoroutineStart.LAZY) {
                    searchAndStore(entry, key, from, query, search)
                }
                jobs[key] = job
                job.start()
                // Set while the mutex is still held, so the job's final check, which takes the
                // same mutex, cannot clear entry.job before it is assigned.
                entry.job = job
            }

            toPullHistory(entry)
        }
    }

    /**
     * Fills [entry] from GitHub until what is kept reaches its earliest asked-for instant:
     * a first full search, a search for what changed since the last check, or up to three
     * weeks further back at a time.
     */
    private suspend fun searchAndStore(
        entry: Entry,
        key: HistoryKey,
        instant: Instant,
        query: QueryBuilder,
        search: (String) -> Searched,
    ) {
        try {
            while (true) {
                val history = entry.history
                val askedFrom = entry.askedFrom ?: instant

                if (history == null) {
                    // Taken before the search, so pulls that change while it runs are asked again
                    // next time. A search at 10:00 records 09:58.
                    val since = clock.instant().minus(pullWindow)
                    fetches.incrementAndGet()
                    // Both searches run at once; if one throws, the scope cancels the other and
                    // nothing is saved.
                    val (updated, open) = coroutineScope {
                        val updatedSearch = async { searchOnIo(search, query.queryFrom(instant)) }
                        val openSearch = async { searchOnIo(search, query.queryAll()) }
                        updatedSearch.await() to openSearch.await()
                    }
                    val kept = KeptHistory(emptyList(), instant, since, true)
                        .with(updated)
                        .with(open)
                    saveEntry(entry, key, kept, updateSync = true)
                } else if (entry.refreshDue) {
                    val since = clock.instant().minus(pullWindow)
                    fetches.incrementAndGet()
                    // Asks from the last check, not from the earliest asked-for instant.
                    val week = searchOnIo(search, query.queryFrom(history.checkedAt))
                    val current = entry.history!!
                    saveEntry(entry, key, current.with(week, checkedAt = since), updateSync = true)
                } else if (askedFrom < history.from) {
                    // Week-long ranges going back from the oldest kept week, at most three per round.
                    val weeks = generateSequence(history.from, ::minusWeek)
                        .zipWithNext()
                        .takeWhile { (from, _) -> askedFrom < from }
                        .take(3)
                        .toList()

                    coroutineScope {
                        // The upper bound is one second before the newer start, so adjacent weeks
                        // never both match a pull.
                        val searches = weeks.map { (from, to) ->
                            to to async { searchOnIo(search, query.queryBetween(to, from.minusSeconds(1))) }
                        }
                        fetches.addAndGet(searches.size.toLong())

                        // Awaited newest first, so from moves back one week at a time with no gap.
                        // A failure keeps the weeks already saved.
                        for ((to, week) in searches) {
                            val kept = entry.history!!
                            saveEntry(entry, key, kept.with(week.await(), from = to))
                        }
                    }
                } else {
                    // Checked under the lock, so a refresh marked meanwhile keeps the loop going.
                    val done = entry.mutex.withLock {
                        val current = entry.history!!
                        if (!entry.refreshDue) {
                            val currentAskedFrom = entry.askedFrom ?: askedFrom
                            // Done only when every caller's earliest instant lies within the kept
                            // range.
                            val settled = currentAskedFrom >= current.from
                            if (settled) entry.job = null
                            settled
                        } else {
                            false
                        }
                    }
                    if (done) {
                        version.update { it + 1 }
                        return
                    }
                }
            }
        } catch (e: CancellationException) {
            // Leaves failed and failedAt alone, so the next call may search again at once. The
            // rethrow lets cancellation finish.
            entry.job = null
            throw e
        } catch (e: Exception) {
            failures.incrementAndGet()
            entry.mutex.withLock {
                entry.failed = e.message ?: "GitHub did not answer"
                // Stamps the failure time that isStale checks before the next search.
                entry.failedAt = nowNanos()
                entry.job = null
            }
            version.update { it + 1 }
        } finally {
            // Removes only this job, so a newer search for the same key stays cancellable by
            // clear().
            coroutineContext[Job]?.let { jobs.remove(key, it) }
        }
    }

    /** Runs a blocking search on the IO dispatcher. */
    private suspend fun searchOnIo(search: (String) -> Searched, query: String): Searched =
        runInterruptible(Dispatchers.IO) { search(query) }

    /** Stores [history] in memory and on disk and tells observers. */
    private fun saveEntry(entry: Entry, key: HistoryKey, history: KeptHistory, updateSync: Boolean = false) {
        entry.history = history
        if (updateSync) {
            entry.refreshDue = false
            entry.syncedAt = nowNanos()
        }
        storeHistory(key, history)
        version.update { it + 1 }
    }

    /** One calendar week earlier, in the clock's zone. */
    private fun minusWeek(instant: Instant): Instant = instant.atZone(clock.zone).minusWeeks(1).toInstant()

    /** Registers this cache's report and clear action under [name], and the disk store if one is set. */
    fun registerWith(registry: CacheRegistry, name: String) {
        registry.register(
            name = name,
            report = { reportFor(name) },
            clear = ::clear,
        )
        // The disk store is attached only if it was set before this call.
        diskStore.get()?.let { registry.addDirectory(it.directory) }
    }

    private fun reportFor(name: String): CacheReport {
        return CacheReport(
            name = name,
            kind = "memory",
            entries = store.size(),
            hits = memoryHits.get(),
            fetches = fetches.get(),
            failures = failures.get(),
            note = CacheRegistry.describe(memoryPolicy) +
                " · read a week at a time on Refresh or a fetch, pull or push, then only what changed is asked · " +
                "$diskReads read from disk",
        )
    }

    /** Cancels running searches and drops everything kept in memory. */
    fun clear() {
        // Entries are dropped from memory, but the disk copy is kept and read again on next use.
        for (job in jobs.values) job.cancel()
        jobs.clear()
        store.clear()
        version.update { it + 1 }
    }

    private fun loadHistory(key: HistoryKey): KeptHistory? {
        val handle = diskStore.get() ?: return null
        // A read or parse failure counts as nothing kept, which leads to a full search.
        return runCatching {
            handle.get(key.scope, "history")?.let { Json.mapper.readValue(it, KeptHistory::class.java) }
        }.getOrNull()
    }

    private fun storeHistory(key: HistoryKey, value: KeptHistory) {
        val handle = diskStore.get() ?: return
        // A write failure is ignored; the memory copy stays current.
        runCatching { handle.put(key.scope, "history", Json.mapper.writeValueAsBytes(value)) }
    }

    /** Builds the search queries: from an instant, between two instants, and without bounds. */
    interface QueryBuilder {
        fun queryFrom(from: Instant): String
        fun queryBetween(after: Instant, before: Instant): String
        fun queryAll(): String
    }

    companion object {
        val diskPolicy = DiskPolicy(ttl = Duration.ofDays(90))

        private val memoryPolicy = MemoryPolicy(
            entries = 16,
            ttl = Duration.ofMinutes(30),
        )
    }
}
