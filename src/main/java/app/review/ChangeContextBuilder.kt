package app.review

import com.altatix.codereview.context.ChangeContext
import com.altatix.workspace.TestFinder
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Orchestrates context collection for the changed files.
 *
 * - Collects changed symbols via ChangedSymbolFinder
 * - Runs all registered builders concurrently (coroutineScope + async)
 * - Returns a ChangeContext with all sections assembled
 *
 * Failures are isolated per-builder: one builder failing doesn't block others.
 */
class ChangeContextBuilder(
    private val collector: ChangedSymbolFinder,
    private val builders: List<ContextBuilder>,
    private val timeoutMillis: Long = 5000,
) {
    /**
     * Build full context for all changed files. Runs all builders in parallel
     * using coroutineScope + async. Each builder failure is isolated.
     *
     * @param changedFiles the changed files with hunks
     * @return assembled ChangeContext with all sections
     */
    suspend fun buildContext(changedFiles: List<ChangedFile>): ChangeContext = coroutineScope {
        val startTime = System.nanoTime()

        // Runs before all builders, with no timeout; on failure they still run with an empty
        // symbol list.
        val changedSymbols = runSafely {
            runInterruptible(Dispatchers.IO) { collector.resolveChangedSymbols(changedFiles) }
        } ?: emptyList()

        val sectionDeferreds = builders.map { builder ->
            async {
                runSafely {
                    withTimeoutOrNull(timeoutMillis) {
                        // runInterruptible lets the timeout interrupt a blocking builder thread;
                        // without it withTimeoutOrNull could not stop blocking work.
                        runInterruptible(Dispatchers.IO) { builder.buildContext(changedFiles, changedSymbols) }
                    }
                }
            }
        }

        // Failed or timed-out builders are dropped, so there may be fewer sections than builders,
        // kept in list order.
        val sectionResults = sectionDeferreds.awaitAll().filterNotNull()

        ChangeContext(
            symbols = changedSymbols,
            sections = sectionResults,
            millis = (System.nanoTime() - startTime) / 1_000_000,
        )
    }

    // Rethrows cancellation; any other failure yields null.
    private suspend fun <T> runSafely(block: suspend () -> T): T? = try {
        block()
    } catch (e: CancellationException) {
        // Cancellation must propagate so the scope can cancel; a builder timeout never lands here,
        // since withTimeoutOrNull returns null instead.
        throw e
    } catch (_: Exception) {
        null
    }

    companion object {
        /**
         * Create a ChangeContextBuilder with the default set of context builders.
         */
        fun createDefault(index: CodeIndex): ChangeContextBuilder {
            val collector = ChangedSymbolFinder(index)
            val builders = listOf(
                ChangedDeclarationsSection(),
                CallGraphContext(index),
                TestContextBuilder(TestFinder { index.path }),
            )
            return ChangeContextBuilder(collector, builders)
        }
    }
}
