/*
 * Compares code health between two refs on the IO dispatcher and reports progress as a tracked
 * work item. The analyzer builds a review that supplies the root directory and cache key. A shared
 * answer store returns a kept comparison or computes one from both analyzed sides. registerCaches
 * connects that same store to a registry and, when a directory opens, to disk, so fetchHealthDelta
 * reads and fills whatever caches were attached.
 */
package app.review

import com.altatix.cache.DiskPolicy
import com.altatix.cache.KeptAnswers
import com.altatix.cache.MemoryPolicy
import com.altatix.client.Json
import com.altatix.client.response.HealthDeltaResponse
import com.altatix.notification.Link
import com.altatix.notification.Work
import java.time.Duration
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.withContext

/**
 * Compares the code health of two refs, keeping finished answers in memory and,
 * once a disk directory is registered, on disk.
 */
class HealthDeltaService(
    private val project: ReviewService,
    private val changeSet: AnalyzerSet,
    rulesProvider: (String) -> RuleSet = { RuleSet.empty() },
    private val tracker: AnalysisTracker = AnalysisTracker.shared(),
    scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default),
    lintFactory: LintSnapshotFactory = LintSnapshotFactory(),
    // Analyzes each side of a comparison; its cache is registered through registerCaches.
    val analyzer: ReviewReportCache = ReviewReportCache(project, changeSet, rulesProvider, lintFactory, scope),
) {
    // Only answers whose analyzers all finished are kept.
    private val answers = KeptAnswers(
        scope,
        MemoryPolicy(KEEP_LAST, MEMORY_TTL),
        ::serialize,
        ::deserialize,
        ::hasNoFailures,
    )

    /**
     * Registers the health-delta caches and the analyzer's cache.
     *
     * The disk directory is registered only when `cacheConfig` is given and opens one;
     * the in-memory cache is always registered.
     */
    fun registerCaches(
        registry: CacheRegistry,
        cacheConfig: CacheConfig?,
    ) {
        if (cacheConfig != null) {
            // Disk entries use DISK_TTL of 14 days, against 24 hours in memory; a null directory
            // leaves the store memory-only.
            val diskDir = cacheConfig.openDirectory("Code Review · health delta", 3, DiskPolicy(DISK_TTL))
            if (diskDir != null) {
                // The same directory both backs the answer store and is listed in the registry.
                answers.attachDisk(CacheHandle(diskDir))
                registry.addDirectory(diskDir)
            }
        }
        // This runs whether or not a disk directory was opened.
        registry.register("Code Review · health delta, in memory", answers)
        analyzer.registerCache(registry)
    }

    /**
     * Compares code health between [from] and [to], reporting progress to the tracker.
     */
    suspend fun fetchHealthDelta(from: String, to: String): HealthDeltaResponse =
        withContext(Dispatchers.IO) {
            val work = Work(
                kind = "review-delta",
                label = "Code health comparison",
                project = project.getWorkspacePath(),
                ref = Link.of(from, to),
            )
            // Every exit path below ends this token exactly once, by completing, cancelling or
            // failing it.
            val token = tracker.begin(work)
            try {
                val review = analyzer.buildReview(from, to)
                // The key combines the review root, the "from..to" ref and the review's own cache
                // key; for example, from "main" and to "feature" give ref "main..feature".
                val response = answers.getOrCompute(
                    baseDir = review.root.toString(),
                    ref = "$from..$to",
                    baseKey = review.cacheKey,
                ) {
                    val both = analyzer.analyzeBoth(review)
                    DeltaReportBuilder.buildHealthDelta(
                        baseName = from,
                        headName = to,
                        result = both,
                        selections = changeSet.source(),
                    )
                }
                // For example, fixed 3, fixedByDeletion 2 and introduced 1 give "5 fixed, 1
                // introduced."; two failed entries give "2 analyzers did not finish."
                token.complete(
                    if (response.failed.isEmpty()) {
                        "${response.fixed + response.fixedByDeletion} fixed, ${response.introduced} introduced."
                    } else {
                        "${response.failed.size} analyzers did not finish."
                    },
                )
                response
            } catch (error: CancellationException) {
                // Cancellation and interruption count as cancelled, not failed, and are rethrown.
                // They must be caught before Throwable, which would otherwise catch them too.
                token.cancel()
                throw error
            } catch (error: InterruptedException) {
                token.cancel()
                throw error
            } catch (throwable: Throwable) {
                // Any other error marks the work failed, using the fallback text when no message
                // is derived, and is rethrown to the caller.
                token.fail(ErrorMessages.messageOf(throwable, "The code health comparison failed."))
                throw throwable
            }
        }

    companion object {
        /**
         * Together with MEMORY_TTL, this sets the limits of the in-memory policy.
         */
        private const val KEEP_LAST = 50L
        private val MEMORY_TTL = Duration.ofHours(24)
        private val DISK_TTL = Duration.ofDays(14)

        /**
         * Converts answers to and from JSON bytes with the shared mapper, so the answer store can
         * hold them as bytes.
         */
        private fun serialize(response: HealthDeltaResponse): ByteArray =
            Json.mapper.writeValueAsBytes(response)

        private fun deserialize(bytes: ByteArray): HealthDeltaResponse =
            Json.mapper.readValue(bytes, HealthDeltaResponse::class.java)

        private fun hasNoFailures(response: HealthDeltaResponse): Boolean =
            response.failed.isEmpty()
    }
}
