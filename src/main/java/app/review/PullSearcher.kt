/*
 * Builds GitHub search strings that limit results to one repository's pull requests, either by
 * update window or by open state, then pages through the GraphQL search connection and turns each
 * pull request node into a PullRecord. searchAll follows endCursor from page to page, collecting
 * records until the server reports no next page or the 1000-record cap is reached, and marks
 * whether the result covers the reported issueCount. parsePull reads every field through path
 * lookups, so absent fields become defaults or null rather than exceptions, and nodes without a
 * positive number or a parsable createdAt are dropped. sourceFor exposes the three query forms to
 * HistoryCache.
 */
package app.review

import com.altatix.codereview.github.GitHubClient
import com.altatix.codereview.github.GitHubRepo
import com.altatix.codereview.github.week.ClosedIssue
import com.altatix.codereview.github.week.PullRecord
import com.altatix.codereview.github.week.PullReview
import com.altatix.codereview.github.week.Searched
import java.time.Instant
import tools.jackson.databind.JsonNode

/**
 * Runs GitHub pull request searches over GraphQL and parses the results into [PullRecord] values,
 * fetching 50 pull requests per page.
 */
object PullSearcher {

    /**
     * Only PullRequest fields are selected, so any other node type arrives without a number and
     * parsePull discards it. Nested connections are capped at 20 labels, 10 closing issues, 20
     * review requests and 50 reviews, so entries beyond those counts never appear, and
     * commits(last: 1) yields only the newest commit.
     */
    private val searchQuery = """
        query(${'$'}q: String!, ${'$'}after: String) {
          search(query: ${'$'}q, type: ISSUE, first: 50, after: ${'$'}after) {
            issueCount
            pageInfo { hasNextPage endCursor }
            nodes {
              ... on PullRequest {
                number title url state isDraft createdAt mergedAt closedAt additions deletions headRefName
                author { login __typename }
                mergeCommit { oid }
                milestone { title }
                labels(first: 20) { nodes { name } }
                closingIssuesReferences(first: 10) { nodes { number title } }
                reviewRequests(first: 20) { nodes { requestedReviewer { ... on User { login } ... on Bot { login } } } }
                reviews(first: 50) { nodes { author { login } state submittedAt } }
                commits(last: 1) { nodes { commit { committedDate } } }
              }
            }
          }
        }
    """.trimIndent()

    /**
     * Truncating to seconds makes Instant print without a fractional part, and updated:>= leaves
     * the window open toward the present.
     */
    fun sinceQuery(repo: GitHubRepo, since: Instant): String =
        "repo:${repo.slug} is:pr updated:>=${since.truncatedTo(java.time.temporal.ChronoUnit.SECONDS)}"

    /**
     * Both ends are truncated like sinceQuery and joined as a from..to range.
     */
    fun rangeQuery(repo: GitHubRepo, from: Instant, to: Instant): String =
        "repo:${repo.slug} is:pr " +
            "updated:${from.truncatedTo(java.time.temporal.ChronoUnit.SECONDS)}.." +
            to.truncatedTo(java.time.temporal.ChronoUnit.SECONDS)

    fun openQuery(repo: GitHubRepo): String = "repo:${repo.slug} is:pr is:open"

    /**
     * queryAll maps to open pull requests only, not to every pull request of the repository.
     */
    fun sourceFor(repo: GitHubRepo): HistoryCache.QueryBuilder =
        object : HistoryCache.QueryBuilder {
            override fun queryBetween(after: Instant, before: Instant): String = rangeQuery(repo, after, before)
            override fun queryFrom(from: Instant): String = sinceQuery(repo, from)
            override fun queryAll(): String = openQuery(repo)
        }

    fun searchAll(client: GitHubClient, query: String): Searched {
        val out = ArrayList<PullRecord>()
        // A null cursor requests the first page.
        var after: String? = null
        // The cap is checked only after a whole page is added, so out can pass 1000 when dropped
        // nodes leave it just under the cap, for example 990 plus a further page of 50.
        do {
            val data = client.graphQuery(searchQuery, mapOf("q" to query, "after" to after)).path("data")
            val search = data.path("search")
            out += parsePulls(search)
            val pageInfo = search.path("pageInfo")
            // A blank cursor becomes null, which ends the loop below even when hasNextPage is
            // true.
            after = pageInfo.path("endCursor").textOrEmpty().ifBlank { null }
            val hasNext = pageInfo.path("hasNextPage").asBoolean(false)
            if (!hasNext || after == null) {
                // complete compares parsed records, not raw nodes: an issueCount of 120 with 118
                // parsed records gives false. A missing issueCount falls back to out.size and
                // yields true.
                val total = search.path("issueCount").asInt(out.size)
                return Searched(out, complete = total <= out.size)
            }
        } while (out.size < 1000)
        return Searched(out, complete = false) // stopped at the 1000-result cap
    }

    /**
     * Nodes rejected by parsePull are skipped, so the list can be shorter than the page.
     */
    internal fun parsePulls(payload: JsonNode): List<PullRecord> =
        payload.path("nodes").mapNotNull { node -> parsePull(node) }

    internal fun parsePull(node: JsonNode): PullRecord? {
        val number = node.path("number").asInt(0).takeIf { it > 0 } ?: return null
        val createdAt = parseInstant(node.path("createdAt")) ?: return null

        // Any state other than MERGED or CLOSED, including a missing one, maps to open. A blank
        // author login becomes null, and bot is true only when the author's __typename is exactly
        // Bot.
        return PullRecord(
            number = number,
            title = node.path("title").textOrEmpty(),
            url = node.path("url").textOrEmpty(),
            author = node.path("author").path("login").textOrEmpty().takeIf { it.isNotBlank() },
            bot = node.path("author").path("__typename").textOrEmpty() == "Bot",
            state = when (node.path("state").textOrEmpty()) {
                "MERGED" -> "merged"
                "CLOSED" -> "closed"
                else -> "open"
            },
            draft = node.path("isDraft").asBoolean(false),
            createdAt = createdAt,
            mergedAt = parseInstant(node.path("mergedAt")),
            closedAt = parseInstant(node.path("closedAt")),
            additions = node.path("additions").asInt(0),
            deletions = node.path("deletions").asInt(0),
            headRef = node.path("headRefName").textOrEmpty(),
            labels = node.path("labels")
                .path("nodes")
                .mapNotNull { labelNode ->
                    labelNode.path("name").textOrEmpty().takeIf { it.isNotBlank() }
                },
            milestone = node.path("milestone").path("title").textOrEmpty().takeIf { it.isNotBlank() },
            closes = node.path("closingIssuesReferences").path("nodes").mapNotNull { issueNode ->
                val issueNumber = issueNode.path("number").asInt(0).takeIf { it > 0 } ?: return@mapNotNull null
                // Only references with a positive number are kept, and the title may be empty.
                ClosedIssue(issueNumber, issueNode.path("title").textOrEmpty())
            },
            requested = node.path("reviewRequests")
                .path("nodes")
                .mapNotNull { rrNode ->
                    rrNode.path("requestedReviewer").path("login").textOrEmpty().takeIf { it.isNotBlank() }
                },
            reviews = node.path("reviews")
                .path("nodes")
                .mapNotNull { reviewNode ->
                    val submitted = parseInstant(reviewNode.path("submittedAt")) ?: return@mapNotNull null
                    // Reviews without a parsable submittedAt are left out, so this list can be
                    // shorter than the fetched review nodes.
                    PullReview(
                        author = reviewNode.path("author").path("login").textOrEmpty().takeIf { it.isNotBlank() },
                        state = reviewNode.path("state").textOrEmpty(),
                        at = submitted,
                    )
                },
            lastCommitAt = node.path("commits").path("nodes").firstOrNull()
                ?.path("commit")?.path("committedDate")?.let { parseInstant(it) },
            mergeCommit = node.path("mergeCommit").path("oid").textOrEmpty().takeIf { it.isNotBlank() },
        )
    }

    /** Parses an ISO-8601 timestamp; blank or malformed text yields null. */
    private fun parseInstant(node: JsonNode): Instant? =
        node.textOrEmpty().ifBlank { null }?.let { runCatching { Instant.parse(it) }.getOrNull() }
}
