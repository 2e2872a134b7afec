package app.review

import com.altatix.codereview.github.week.PullRecord
import com.altatix.git.history.GitHistory
import com.altatix.git.history.GitHistoryCache
import java.nio.file.Path
import java.time.Instant
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * Refreshes cached [GitHistory] snapshots per repository in the background.
 *
 * Each repository remembers the earliest time any [refresh] request asked to cover; background
 * syncs load history from that time. A stored snapshot is only handed out for a request when its
 * `asOf` is not after the requested time.
 */
class HistorySyncManager(
  private val opener: GitOpener,
  private val cacheProvider: () -> GitHistoryCache?,
  private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
) {

  class Snapshot(val head: String?, val records: List<PullRecord>, val asOf: Instant)

  private val snapshots = ConcurrentHashMap<Path, Snapshot>()
  private val earliestRequested = ConcurrentHashMap<Path, Instant>()
  private val versionCounters = ConcurrentHashMap<Path, AtomicLong>()
  private val syncJobs = ConcurrentHashMap<Path, Job>()
  private val versionState = MutableStateFlow(0L)

  /**
   * Records [asOf] as the repository's earliest requested time (if it is earlier), bumps the
   * repository's request counter and schedules a background sync. Returns the stored snapshot
   * narrowed to pulls merged at or after [asOf], or null when there is no cache, no stored
   * snapshot, or the stored snapshot's `asOf` is after [asOf].
   */
  fun refresh(path: Path, repository: String, baseUrl: String, asOf: Instant): Snapshot? {
    val cache = cacheProvider() ?: return null
    val cached = snapshots[path]
    /**
     * Keeps the earliest requested time, so later syncs cover every earlier request.
     */
    earliestRequested.merge(path, asOf) { existing, incoming -> minOf(existing, incoming) }
    versionCounters.computeIfAbsent(path) { AtomicLong() }.incrementAndGet()
    scheduleSync(cache, path, repository, baseUrl)
    /**
     * A snapshot whose asOf is later than the request may lack pulls merged before it.
     */
    if (cached == null || cached.asOf > asOf) return null
    /**
     * With a stored asOf of 100 and a request at 150, only pulls merged at 150 or later are
     * returned.
     */
    return Snapshot(cached.head, cached.records.filter { it.mergedAt!! >= asOf }, asOf)
  }

  /**
   * Counter that ticks each time a snapshot is stored for a repository that had none, or whose
   * head or `asOf` differs from the previous one.
   */
  val versionFlow: StateFlow<Long> = versionState.asStateFlow()

  /**
   * Starts a background sync for [path] unless one is already running. Passes repeat while new
   * requests arrive during them; if requests arrived after the last pass, a follow-up sync is
   * scheduled once this one finishes.
   */
  private fun scheduleSync(
    cache: GitHistoryCache,
    path: Path,
    repository: String,
    baseUrl: String
  ) {
    syncJobs.computeIfAbsent(path) {
      // Started lazily so the job is stored in syncJobs before it runs; an eager job could finish
      // and remove its entry before computeIfAbsent stores it, leaving a finished job that blocks
      // later syncs.
      scope.launch(start = CoroutineStart.LAZY) {
        var localVersion = 0L
        try {
          while (true) {
            localVersion = versionCounters.computeIfAbsent(path) { AtomicLong() }.get()
            // Always present, because refresh records the time before scheduling.
            val snapshot = fetchSnapshot(cache, path, repository, baseUrl, earliestRequested.getValue(path))
            if (snapshot == null) break
            putSnapshot(path, snapshot)
            val newVersion = versionCounters.computeIfAbsent(path) { AtomicLong() }.get()
            // An unchanged counter means no refresh arrived during this pass.
            if (newVersion == localVersion) break
          }
        } finally {
          syncJobs.remove(path)
        }
        // A refresh that ran after the last counter check but before the removal above still saw
        // this job in syncJobs and launched nothing, so this re-check schedules the sync it
        // skipped.
        if (versionCounters.computeIfAbsent(path) { AtomicLong() }.get() != localVersion) {
          scheduleSync(cache, path, repository, baseUrl)
        }
      }
    }.start()
  }

  /**
   * Loads history for [path] from [asOf]. Failures while loading from the cache yield null;
   * failures while reading the head or extracting pulls propagate.
   */
  private suspend fun fetchSnapshot(
    cache: GitHistoryCache,
    path: Path,
    repository: String,
    baseUrl: String,
    asOf: Instant
  ): Snapshot? {
    val head = runInterruptible(Dispatchers.IO) { readHead(path) } ?: return null
    val history = try {
      cache.load(path, asOf.toEpochMilli(), head)
    } catch (e: CancellationException) {
      throw e
    } catch (_: Exception) {
      null
    } ?: return null
    return Snapshot(history.head, PullExtractor.extractPulls(history, repository, baseUrl), asOf)
  }

  private fun putSnapshot(path: Path, snapshot: Snapshot) {
    val old = snapshots.put(path, snapshot)
    if (old == null || old.head != snapshot.head || old.asOf != snapshot.asOf) {
      versionState.update { it + 1 }
    }
  }

  private fun readHead(path: Path): String? = opener.openReader(path)?.use { it.head() }
}
