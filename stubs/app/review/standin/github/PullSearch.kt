// Stands in for GitHub's GraphQL API, as far as the week view uses it: the search of pull requests
// (`search(query:, type: ISSUE, first:, after:)`) with the pull request fields it asks for.
package app.review.standin.github

import java.time.Instant

/** Answers the pull request search over the stand-in's state. */
internal class PullSearch(private val state: StandInState) {

    /**
     * The `data` of one search page. [q] takes the qualifiers `repo:`, `is:pr`, `is:open`,
     * `is:closed`, `is:merged`, `updated:>=T` and `updated:A..B`; the repositories [login] cannot
     * see give nothing. Pages are [first] long; [after] is the cursor of the page before.
     */
    fun search(login: String, q: String, first: Int, after: String?): Map<String, Any?> {
        var repoSlug: String? = null
        var updatedFrom: Instant? = null
        var updatedTo: Instant? = null
        var stateFilter: String? = null
        // Terms other than these qualifiers, such as bare words or author:, are skipped, while
        // GitHub's search matches bare words against the text and applies its other qualifiers;
        // updated values must be full instants, since Instant.parse throws on the bare dates
        // GitHub accepts.
        for (term in q.trim().split(Regex("\\s+"))) {
            when {
                term.startsWith("repo:") -> repoSlug = term.removePrefix("repo:")
                term == "is:open" || term == "is:closed" || term == "is:merged" -> stateFilter = term.removePrefix("is:")
                term.startsWith("updated:>=") -> updatedFrom = Instant.parse(term.removePrefix("updated:>="))
                term.startsWith("updated:") && ".." in term -> {
                    val (a, b) = term.removePrefix("updated:").split("..", limit = 2)
                    updatedFrom = Instant.parse(a)
                    updatedTo = Instant.parse(b)
                }
            }
        }
        val repos = state.repos.values.filter { r ->
            (repoSlug == null || r.slug.equals(repoSlug, ignoreCase = true)) && r.permission(login) != null
        }
        val hits = repos.flatMap { r -> r.pulls.values.map { r to it } }
            .filter { (r, p) ->
                state.headOf(r, p)
                val stateOk = when (stateFilter) {
                    "open" -> p.state == "open"
                    "closed" -> p.state != "open"
                    "merged" -> p.state == "merged"
                    else -> true
                }
                // Both ends of a range are inclusive, as in GitHub's search.
                stateOk && (updatedFrom == null || p.updatedAt >= updatedFrom) && (updatedTo == null || p.updatedAt <= updatedTo)
            }
            .sortedWith(compareByDescending<Pair<StandInRepo, StandInPull>> { it.second.updatedAt }.thenByDescending { it.second.number })
        val start = after?.removePrefix("cursor:")?.toIntOrNull() ?: 0
        val page = hits.drop(start).take(first)
        val end = start + page.size
        return mapOf(
            "search" to mapOf(
                "issueCount" to hits.size,
                "pageInfo" to mapOf("hasNextPage" to (end < hits.size), "endCursor" to if (page.isEmpty()) null else "cursor:$end"),
                "nodes" to page.map { (r, p) -> node(r, p) },
            ),
        )
    }

    private fun node(repo: StandInRepo, pull: StandInPull): Map<String, Any?> {
        val head = state.headOf(repo, pull)
        val (added, removed) = state.linesOf(repo, pull)
        val committed = runCatching {
            org.eclipse.jgit.revwalk.RevWalk(repo.git).use { walk ->
                Instant.ofEpochSecond(walk.parseCommit(org.eclipse.jgit.lib.ObjectId.fromString(head)).commitTime.toLong())
            }
        }.getOrNull() ?: pull.updatedAt
        // The inner lists have fixed sizes (20 labels, 10 closing issues, 20 review requests, 50
        // reviews, one commit) rather than the first argument the query gives each connection,
        // which GitHub follows.
        return mapOf(
            "number" to pull.number,
            "title" to pull.title,
            "url" to "${state.address}/${repo.slug}/pull/${pull.number}",
            "state" to pull.state.uppercase(),
            "isDraft" to pull.draft,
            "createdAt" to pull.createdAt.toString(),
            "mergedAt" to pull.mergedAt?.toString(),
            "closedAt" to pull.closedAt?.toString(),
            "additions" to added,
            "deletions" to removed,
            "headRefName" to pull.headRef,
            "author" to mapOf("login" to pull.user, "__typename" to state.userType(pull.user)),
            "mergeCommit" to pull.mergeCommit?.let { mapOf("oid" to it) },
            "milestone" to pull.milestone?.let { mapOf("title" to it) },
            "labels" to mapOf("nodes" to pull.labels.take(20).map { mapOf("name" to it.name) }),
            "closingIssuesReferences" to mapOf("nodes" to pull.closes.take(10).map { mapOf("number" to it.number, "title" to it.title) }),
            "reviewRequests" to mapOf(
                "nodes" to pull.requestedReviewers.take(20).map { mapOf("requestedReviewer" to mapOf("login" to it)) },
            ),
            "reviews" to mapOf(
                "nodes" to pull.reviews.take(50).map {
                    mapOf("author" to mapOf("login" to it.user), "state" to it.state, "submittedAt" to it.submittedAt.toString())
                },
            ),
            "commits" to mapOf("nodes" to listOf(mapOf("commit" to mapOf("committedDate" to committed.toString())))),
        )
    }
}
