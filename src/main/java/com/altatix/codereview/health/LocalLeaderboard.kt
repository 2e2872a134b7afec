/*
 * Tallies non-merge commits per lowercased email, and the lines each email touched in each file.
 * For every baseline key whose count changed, it spreads that change over those emails by their
 * share of the file's lines. Positive shares count as fixed and negative ones as introduced.
 * Entries come out sorted by net fixed, highest first, with ties broken by author name.
 */
package com.altatix.codereview.health

import com.altatix.git.history.GitCommit
import com.altatix.git.history.GitFileChange
import kotlin.comparisons.compareValues
import kotlin.math.abs

/** Splits the change in counts between two baselines among the authors whose commits touched each file. */
object LocalLeaderboard {

    /**
     * netFixed is fixed minus introduced, and commits counts only non-merge commits for that
     * email.
     */
    data class Entry(
        val author: String,
        val email: String,
        val netFixed: Double,
        val fixed: Double,
        val introduced: Double,
        val commits: Int,
    )

    data class Board(
        val entries: List<Entry>,
        val unattributed: Double,
        val approximate: Boolean = true,
    )

    /**
     * The arguments are swapped so that a larger netFixed sorts first.
     */
    private class NetFixedComparator : Comparator<Entry> {
        override fun compare(a: Entry, b: Entry): Int =
            compareValues(b.netFixed, a.netFixed)
    }

    private class AuthorTieComparator(
        private val comparator: Comparator<Entry>,
    ) : Comparator<Entry> {
        override fun compare(a: Entry, b: Entry): Int {
            val result = comparator.compare(a, b)
            if (result != 0) return result
            // Equal scores are ordered by author name ascending, not by hash-map iteration order.
            return compareValues(a.author, b.author)
        }
    }

    fun buildBoard(
        before: Map<Baseline.Key, Int>,
        after: Map<Baseline.Key, Int>,
        commits: List<GitCommit>,
    ): Board {
        val linesByFile = HashMap<String, HashMap<String, Int>>()
        // This is keyed by lowercased email so case variants merge. The stored name is the one
        // from the last commit seen for that email.
        val commitsByEmail = HashMap<String, Pair<String, Int>>()
        commits.filter { !it.merge }.forEach { commit ->
            val email = commit.email.lowercase()
            val count = commitsByEmail[email]?.second ?: 0
            commitsByEmail[email] = commit.author to (count + 1)
            // A file touched in several commits accumulates added plus removed lines per email.
            commit.files.forEach { change: GitFileChange ->
                linesByFile.getOrPut(change.path, ::HashMap)
                    .merge(email, change.added + change.removed, Int::plus)
            }
        }

        val fixedByEmail = HashMap<String, Double>()
        val introducedByEmail = HashMap<String, Double>()
        var unattributed = 0.0

        (before.keys + after.keys).forEach { key ->
            val delta = (before[key] ?: 0) - (after[key] ?: 0)
            // delta is before minus after, with an absent key counting as 0. A drop from 5 to 2
            // gives +3 (fixed), and a rise gives a negative delta (introduced).
            if (delta == 0) return@forEach
            // Lines are looked up per file, so every key in the same file is split over the same
            // authors.
            val emailLines = (linesByFile[key.file] ?: emptyMap()).filterValues { it > 0 }
            val total = emailLines.values.sum()
            // When no commit touched the file, the change goes to unattributed as an absolute
            // value, whether fixed or introduced.
            if (total == 0) {
                unattributed += abs(delta)
                return@forEach
            }
            // Each author gets a share of the change in proportion to the lines they touched in the file.
            emailLines.forEach { (email, lines) ->
                val share = delta.toDouble() * lines / total
                // For example, delta 3 with authors at 20 and 10 lines gives 2.0 and 1.0 fixed,
                // and delta -3 gives 2.0 and 1.0 introduced.
                if (share > 0) {
                    fixedByEmail.merge(email, share, Double::plus)
                } else {
                    introducedByEmail.merge(email, -share, Double::plus)
                }
            }
        }

        // Entries come from commitsByEmail, so an author with commits but no share still appears
        // with zeros.
        val entries = commitsByEmail.map { (email, rec) ->
            val fixed = fixedByEmail[email] ?: 0.0
            val introduced = introducedByEmail[email] ?: 0.0
            Entry(rec.first, email, fixed - introduced, fixed, introduced, rec.second)
        }.sortedWith(
            AuthorTieComparator(
                NetFixedComparator()
            )
        )

        return Board(entries, unattributed)
    }
}
