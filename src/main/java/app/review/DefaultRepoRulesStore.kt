/*
 * Holds rules per folder key in a concurrent map, so calls from different threads need no locking;
 * nothing is persisted.
 */
package app.review

import com.altatix.codereview.tuning.RepoRules
import java.util.concurrent.ConcurrentHashMap

/** Keeps each folder's [RepoRules] in memory, for as long as the process runs. */
class DefaultRepoRulesStore : RepoRulesStore {
    private val rules = ConcurrentHashMap<String, RepoRules>()

    /** Default RepoRules when nothing was set for [repo]. */
    override fun getRules(repo: String): RepoRules = rules[repo] ?: RepoRules()

    override fun setRules(repo: String, repoRules: RepoRules) {
        // A later set for the same key replaces the earlier rules.
        rules[repo] = repoRules
    }
}
