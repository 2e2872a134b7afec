package app.review

import com.altatix.codereview.github.week.PullRecord
import com.altatix.git.history.GitCommit
import com.altatix.git.history.GitHistory

import java.time.Instant

import kotlin.collections.ArrayDeque

/**
 * Reconstructs merged pull requests from a repository's git history.
 *
 * Mainline commits are recognised either as squash merges, whose subject ends with the PR
 * number, or as merge commits, whose subject names the PR and whose side branch supplies the
 * line counts.
 */
internal object PullExtractor {

    /**
     * Extracts the PRs visible in one repository's git history.
     */
    fun extractPulls(
        history: GitHistory,
        repository: String,
        baseUrl: String,
    ): List<PullRecord> {
        val commitsBySha = history.commits.associateBy(GitCommit::sha)
        // The two matchers are exclusive: squash matching rejects merge commits and merge matching
        // requires them.
        val candidates = history.commits
            .filter(GitCommit::mainline)
            .mapNotNull { commit ->
                matchSquashPull(commit) ?: matchMergePull(commit, commitsBySha)
            }
        // Records keep the order of `history.commits`, which decides which duplicate survives
        // below.
        val records = candidates.map { (commit, candidate) ->
            candidate.toPullRecord(commit, repository, baseUrl)
        }
        // The same PR number may be found on more than one commit; the first one wins.
        return records.distinctBy { it.number }
    }

    /** A parsed pull request, before it is turned into a [PullRecord]. */
    private class PullCandidate(
        val number: Int,
        val title: String,
        val headRef: String,
        val author: String,
        val added: Int,
        val removed: Int,
    )

    /** Squash-merge subjects: `<title> (#<number>)`. */
    private val squashPattern = Regex("""^(.*\S)\s*\(#(\d{1,9})\)\s*$""")

    /** Merge-commit subjects: `Merge pull request #<number> from <source>`. */
    private val mergePattern = Regex("""^Merge pull request #(\d{1,9}) from (\S+)""")

    /**
     * A non-merge commit is a squashed pull request when its subject ends with `(#<number>)`.
     */
    private fun matchSquashPull(commit: GitCommit): Pair<GitCommit, PullCandidate>? {
        if (commit.merge) return null
        /**
         * `(#42)` must end the whole subject. `Fix login  (#42)` gives title `Fix login` and
         * number 42. The title's last character is non-blank, so spaces before the parenthesis are
         * trimmed.
         */
        val match = squashPattern.matchEntire(commit.subject) ?: return null
        /**
         * Nine digits always fit in an `Int`.
         */
        val number = match.groupValues[2].toIntOrNull() ?: return null
        return commit to PullCandidate(
            number = number,
            title = match.groupValues[1],
            headRef = "",
            author = commit.author,
            added = commit.added,
            removed = commit.removed,
        )
    }

    /**
     * A merge commit is a pull request when its subject is a pull request merge message.
     * Line counts are summed over the merged side branch.
     */
    private fun matchMergePull(
        commit: GitCommit,
        commitsBySha: Map<String, GitCommit>,
    ): Pair<GitCommit, PullCandidate>? {
        if (!commit.merge) return null
        // Only the prefix is anchored; text after the source ref is ignored.
        val match = mergePattern.find(commit.subject) ?: return null
        val number = match.groupValues[1].toIntOrNull() ?: return null
        // `owner/feature-x` becomes `feature-x`. A source without `/` is kept whole.
        val headRef = match.groupValues[2].substringAfter('/')
        // The merge subject carries no title, so the branch name stands in.
        val title = headRef

        val branch = collectBranchCommits(commit, commitsBySha)
        // The author of the merged branch tip (second parent) is the contributor; fall back to
        // the merge commit's author when the tip is not in the history.
        val author = commit.parents.getOrNull(1)
            ?.let(commitsBySha::get)
            ?.author
            ?: commit.author
        // When the side branch is absent from the history, both counts are zero.
        return commit to PullCandidate(
            number = number,
            title = title,
            headRef = headRef,
            author = author,
            added = branch.sumOf { it.added },
            removed = branch.sumOf { it.removed },
        )
    }

    /**
     * Walks back from the merge's non-first parents through non-mainline commits only,
     * collecting the side branch's commits.
     */
    private fun collectBranchCommits(
        commit: GitCommit,
        commitsBySha: Map<String, GitCommit>,
    ): List<GitCommit> {
        val seen = HashSet<String>()
        val branch = ArrayList<GitCommit>()
        // The first parent is the mainline side; only the merged-in parents are walked.
        val frontier = ArrayDeque(commit.parents.drop(1))
        while (frontier.isNotEmpty()) {
            val sha = frontier.removeFirst()
            // Shared ancestors reached through several paths are counted once.
            if (!seen.add(sha)) continue
            // Parents outside the loaded history end that path.
            val parent = commitsBySha[sha] ?: continue
            // The walk stops where the branch rejoins the mainline, so mainline changes are never
            // summed.
            if (parent.mainline) continue
            branch += parent
            frontier += parent.parents
        }
        return branch
    }

    private fun PullCandidate.toPullRecord(
        commit: GitCommit,
        repository: String,
        baseUrl: String,
    ): PullRecord {
        // Git gives no opening time, so the merge commit time serves as both created and merged
        // instants.
        val closedAt = Instant.ofEpochMilli(commit.time)
        return PullRecord(
            number = number,
            title = title,
            url = "$baseUrl/pull/$number",
            author = author,
            bot = author.endsWith("[bot]"),
            state = "merged",
            createdAt = closedAt,
            mergedAt = closedAt,
            additions = added,
            deletions = removed,
            headRef = headRef,
            repository = repository,
            mergeCommit = commit.sha,
            local = true,
        )
    }
}
