package com.altatix.codereview.github

import app.review.ApiException
import com.altatix.cache.RevalidatingCache
import com.altatix.client.Json
import java.io.IOException
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.time.Duration
import java.util.Base64
import tools.jackson.databind.JsonNode

/**
 * REST client for GitHub pull requests, speaking the classic REST shape so
 * GitHub.com and GitHub Enterprise Server (`<host>/api/v3`) are both just a
 * base URL away.
 */
class GitHubClient(
    private val apiBase: String,
    private val token: String,
    private val http: HttpClient = sharedHttpClient,
    private val signIn: GitHubSignIn? = null,
) {
    // GraphQL lives at `/graphql` on GitHub.com and at `/api/graphql` on
    // GitHub Enterprise Server, whose REST base ends in `/api/v3`.
    private val graphqlUrl = if (apiBase.endsWith("/api/v3")) {
        // On GitHub Enterprise Server only the trailing "/v3" is dropped, so "<host>/api/v3"
        // becomes "<host>/api/graphql"; any other base just gets "/graphql" appended.
        apiBase.removeSuffix("/v3") + "/graphql"
    } else {
        "$apiBase/graphql"
    }

    /** A pull request as GitHub's REST API describes it. */
    data class Pull(
        val number: Int,
        val title: String,
        val url: String,
        val state: String,
        val draft: Boolean,
        val author: String?,
        val baseRef: String,
        /** The base branch's tip, the left half of a three-dot comparison. */
        val baseSha: String,
        val headRef: String,
        val headSha: String,
        /** Head repo full name, or null when GitHub gives none. */
        val headRepo: String?,
        val createdAt: String? = null,
        val updatedAt: String? = null,
        val labels: List<Label> = emptyList(),
        val requestedReviewers: List<String> = emptyList(),
        val body: String = "",
    )

    data class Label(val name: String, val color: String)

    /** One inline review comment, anchored to a line on [side]. */
    data class ReviewComment(
        val path: String,
        val line: Int,
        val side: String,
        val startLine: Int? = null,
        val body: String,
    )

    fun fetchLogin(): String = getJson("/user").path("login").asText()

    /**
     * GETs the open pulls in [query]'s slice, revalidating with [etag] when
     * one is held: an unchanged answer is a 304.
     */
    fun listPulls(
        repo: GitHubRepo,
        query: PullRequestQuery,
        etag: String?,
    ): RevalidatingCache.Answer<List<Pull>> {
        /**
         * If-None-Match is only sent when an ETag is held, so the first request always returns a
         * full list.
         */
        val headers = etag?.let { mapOf("If-None-Match" to it) }.orEmpty()
        val response = sendRequest("GET", "/repos/${repo.slug}/pulls?${query.toQueryString()}", headers = headers)
        val freshness = parseCacheControl(response.headers().firstValue("Cache-Control").orElse(null))
        /**
         * The 304 check has to come before readJson, which throws on any status outside 200..299.
         * Freshness is read first because both answers carry it.
         */
        if (response.statusCode() == 304) return RevalidatingCache.Answer.Unchanged(freshness)
        val pulls = response.readJson().values().map { parsePull(it) }
        /**
         * A blank ETag counts as none, so the cache never revalidates with an empty If-None-Match.
         */
        val newEtag = response.headers().firstValue("ETag").orElse(null)?.takeIf { it.isNotBlank() }
        return RevalidatingCache.Answer.Changed(pulls, newEtag, freshness)
    }

    /** GETs one pull live. */
    fun getPull(repo: GitHubRepo, number: Int): Pull =
        parsePull(getJson("/repos/${repo.slug}/pulls/$number"))

    /**
     * Posts the findings as one pull request review: an inline comment per
     * finding plus [body] as the review's summary, against [commitId].
     * Returns the review's URL.
     */
    fun createReview(
        repo: GitHubRepo,
        number: Int,
        commitId: String,
        event: String,
        body: String,
        comments: List<ReviewComment>,
    ): String {
        val response = requestJson(
            "POST",
            "/repos/${repo.slug}/pulls/$number/reviews",
            Json.write(
                buildMap {
                    put("commit_id", commitId)
                    put("event", event)
                    // A blank summary is left out, so the review carries only its inline comments.
                    if (body.isNotBlank()) put("body", body)
                    put(
                        "comments",
                        comments.map { comment ->
                            buildMap {
                                put("path", comment.path)
                                put("line", comment.line)
                                put("side", comment.side)
                                // A start line is only sent when it lies before [line]. A start at
                                // or past the end line is dropped, and the comment posts as a
                                // single line.
                                if (comment.startLine != null && comment.startLine < comment.line) {
                                    put("start_line", comment.startLine)
                                    put("start_side", comment.side)
                                }
                                put("body", comment.body)
                            }
                        },
                    )
                },
            ),
        )
        // When html_url is blank, the link is rebuilt from the API host with a leading "api."
        // removed, so api.github.com becomes github.com. An Enterprise host is used as is.
        return response.path("html_url").asText()
            .ifBlank { "https://${URI(apiBase).host.removePrefix("api.")}/${repo.slug}/pull/$number" }
    }

    /** Whether the sign-in may do a write, and if not, why. */
    data class StatusAbility(val allowed: Boolean, val reason: String? = null)

    fun canSetCommitStatus(repo: GitHubRepo): StatusAbility =
        checkAbility(repo, "set a commit status", "repo or repo:status") { _, scopes ->
            scopes.any { it == "repo" || it == "repo:status" }
        }

    /**
     * Posts a commit status on the exact head the review evaluated, after
     * proving the PR still points at it. Returns that head.
     */
    fun setReviewStatus(repo: GitHubRepo, number: Int, sha: String, state: String, description: String): String {
        // The pull is fetched live so the status is only posted when the head still equals [sha].
        val headSha = getPull(repo, number).headSha
        if (sha != headSha) {
            // Both SHAs are shortened to 8 characters for the message. The 409 tells the caller
            // the head moved after the review.
            throw ApiException(
                "STATUS_HEAD_MOVED",
                "Pull request #$number's head is ${headSha.take(8)}, but this review is of ${sha.take(8)}. " +
                    "Review its head again before setting a status.",
                409,
            )
        }
        postStatus(repo, sha, state, description)
        return sha
    }

    /** POSTs one raw status under the `wtfcode/review` context. */
    fun postStatus(repo: GitHubRepo, sha: String, state: String, description: String) {
        requestJson(
            "POST",
            "/repos/${repo.slug}/statuses/$sha",
            Json.write(
                mapOf("state" to state, "context" to "wtfcode/review", "description" to description),
            ),
        )
    }

    /**
     * Whether the sign-in may push evidence files: it needs push permission
     * and the repo scope, or public_repo on a public repository.
     */
    fun canPushEvidence(repo: GitHubRepo): StatusAbility =
        checkAbility(repo, "push evidence files", "repo") { publicRepo, scopes ->
            scopes.any { it == "repo" || (publicRepo && it == "public_repo") }
        }

    /**
     * Push permission is checked before scopes. An account that cannot push gets that reason even
     * when its token's scopes would also fall short.
     */
    private fun checkAbility(
        repo: GitHubRepo,
        action: String,
        scope: String,
        scopesAllow: (Boolean, List<String>) -> Boolean,
    ): StatusAbility {
        val response = sendRequest("GET", "/repos/${repo.slug}")
        val body = response.readJson()
        // A missing `permissions` object reads as no push access, so the answer fails closed.
        if (!body.path("permissions").path("push").asBoolean(false)) {
            return StatusAbility(false, "This account cannot push to ${repo.slug}, which GitHub needs to $action.")
        }
        // Only tokens that send the scopes header can be checked.
        val scopes = response.headers().firstValue("X-OAuth-Scopes").orElse(null)
            ?.split(',')?.map { it.trim() }?.filter { it.isNotEmpty() }
            ?: return StatusAbility(
                false,
                "This GitHub sign-in does not say what it may write (a fine-grained or app token), so whether it may " +
                    "$action cannot be checked. Sign in with GitHub here, or use a token with the repo scope.",
            )
        // A missing `private` flag counts as private, so public_repo is only accepted when GitHub
        // explicitly says the repository is public.
        return if (scopesAllow(!body.path("private").asBoolean(true), scopes)) {
            StatusAbility(true)
        } else {
            StatusAbility(false, "This GitHub sign-in has no $scope scope, which GitHub needs to $action.")
        }
    }

    /** The branch's current head SHA, or null when the branch does not exist yet. */
    fun findBranchSha(repo: GitHubRepo, branch: String): String? {
        // The 404 check comes before readJson, because readJson would turn the 404 into an
        // exception rather than "no branch yet".
        val response = sendRequest("GET", "/repos/${repo.slug}/git/ref/heads/$branch", null)
        if (response.statusCode() == 404) return null
        return response.readJson().path("object").path("sha").asText().ifEmpty { null }
    }

    /** The tree SHA behind a commit, the base a new tree is grafted onto. */
    fun getTreeSha(repo: GitHubRepo, commitSha: String): String =
        getJson("/repos/${repo.slug}/git/commits/$commitSha").path("tree").path("sha").asText()

    /** A base64 blob, the encoding that carries binary evidence through the Git Data API. */
    fun createBlob(repo: GitHubRepo, content: ByteArray): String =
        requestJson(
            "POST",
            "/repos/${repo.slug}/git/blobs",
            Json.write(
                mapOf("content" to Base64.getEncoder().encodeToString(content), "encoding" to "base64"),
            ),
        ).path("sha").asText()

    /** One tree grafted onto [baseTree]: the paths listed, everything else carried over. */
    fun createTree(repo: GitHubRepo, baseTree: String?, entries: List<Pair<String, String>>): String {
        val response = requestJson(
            "POST",
            "/repos/${repo.slug}/git/trees",
            Json.write(
                buildMap {
                    // Without a base tree the new tree holds only the listed entries, and nothing
                    // is carried over.
                    if (baseTree != null) put("base_tree", baseTree)
                    // Every entry is written as a regular, non-executable file blob (mode 100644).
                    put(
                        "tree",
                        entries.map { (path, blobSha) ->
                            mapOf("path" to path, "mode" to "100644", "type" to "blob", "sha" to blobSha)
                        },
                    )
                },
            ),
        )
        return response.path("sha").asText()
    }

    fun createCommit(repo: GitHubRepo, message: String, tree: String, parents: List<String>): String {
        val response = requestJson(
            "POST",
            "/repos/${repo.slug}/git/commits",
            Json.write(mapOf("message" to message, "tree" to tree, "parents" to parents)),
        )
        return response.path("sha").asText()
    }

    /**
     * Points the branch at [sha] with a fast-forward update when it [exists],
     * or creates the branch when it does not.
     */
    fun updateRef(repo: GitHubRepo, branch: String, sha: String, exists: Boolean) {
        // The PATCH always sends force=false, so GitHub only accepts an update that fast-forwards
        // the branch.
        if (exists) {
            requestJson(
                "PATCH",
                "/repos/${repo.slug}/git/refs/heads/$branch",
                Json.write(mapOf("sha" to sha, "force" to false)),
            )
        } else {
            requestJson(
                "POST",
                "/repos/${repo.slug}/git/refs",
                Json.write(mapOf("ref" to "refs/heads/$branch", "sha" to sha)),
            )
        }
    }

    /**
     * POSTs a GraphQL query and returns the whole response, `errors` node
     * included, so partial answers reach the caller. Only a body without
     * `data` is a failure; `RATE_LIMITED` is GitHub's type tag for a spent limit.
     */
    fun graphQuery(query: String, variables: Map<String, Any?>): JsonNode {
        val response = sendRequest(
            "POST",
            path = null,
            body = Json.write(mapOf("query" to query, "variables" to variables)),
            url = graphqlUrl,
        )
        val payload = response.readJson()
        // Any non-null `data` returns the payload even when `errors` is present. Only a body with
        // no `data`, or a null one, reaches the error handling below.
        if (!payload.path("data").let { it.isMissingNode || it.isNull }) return payload
        val errors = payload.path("errors")
        val messages = errors.mapNotNull { it.path("message").asText().ifBlank { null } }
        // The rate-limit tag is only looked for once `data` is absent, so a partial answer that
        // also hit the limit is still returned.
        if (errors.any { it.path("type").asText() == "RATE_LIMITED" }) {
            throw ApiException("GITHUB_RATE_LIMITED", "GitHub's rate limit for this account is spent for now. Try again in a while.", 429)
        }
        throw ApiException("GITHUB_ERROR", "GitHub refused the query" + messages.joinToString("; ").let { if (it.isBlank()) "" else ": $it" }, 502)
    }

    /** Opens a pull from a branch the caller already pushed. */
    fun createPull(repo: GitHubRepo, title: String, body: String, head: String, base: String, draft: Boolean): Pull =
        parsePull(
            requestJson(
                "POST",
                "/repos/${repo.slug}/pulls",
                Json.write(
                    mapOf("title" to title, "body" to body, "head" to head, "base" to base, "draft" to draft),
                ),
            ),
        )

    private fun parsePull(item: JsonNode): Pull {
        val number = item.path("number").asInt()
        val title = item.path("title").asText()
        val url = item.path("html_url").asText()
        // A non-null merged_at overrides GitHub's "closed" state with "merged".
        val state = if (item.path("merged_at").let { !it.isMissingNode && !it.isNull }) "merged" else item.path("state").asText()
        val draft = item.path("draft").asBoolean(false)
        val author = item.path("user").path("login").asText().ifBlank { null }
        val baseRef = item.path("base").path("ref").asText()
        val baseSha = item.path("base").path("sha").asText()
        val headRef = item.path("head").path("ref").asText()
        val headSha = item.path("head").path("sha").asText()
        val headRepo = item.path("head").path("repo").path("full_name").asText().ifBlank { null }
        val createdAt = item.path("created_at").asText().ifBlank { null }
        val updatedAt = item.path("updated_at").asText().ifBlank { null }
        // Labels without a name are dropped, so every Label kept has a non-blank name.
        val labels = item.path("labels").mapNotNull { entry ->
            entry.path("name").asText().ifBlank { null }?.let { Label(it, entry.path("color").asText()) }
        }
        val reviewers = item.path("requested_reviewers").mapNotNull { entry -> entry.path("login").asText().ifBlank { null } }
        val body = item.path("body").asText()
        return Pull(number, title, url, state, draft, author, baseRef, baseSha, headRef, headSha, headRepo, createdAt, updatedAt, labels, reviewers, body)
    }

    private fun getJson(path: String): JsonNode = requestJson("GET", path, null)

    private fun requestJson(
        method: String,
        path: String,
        body: String?,
    ): JsonNode =
        sendRequest(method, path, body).readJson()

    private fun sendRequest(
        method: String,
        path: String?,
        body: String? = null,
        headers: Map<String, String> = emptyMap(),
        url: String = "$apiBase$path",
    ): HttpResponse<String> {
        // The 30-second limit covers the whole request, on top of the shared client's 10-second
        // connect timeout.
        val req = HttpRequest.newBuilder(URI.create(url))
            .timeout(Duration.ofSeconds(30))
            .header("Authorization", "Bearer $token")
            .header("Accept", "application/vnd.github+json")
            .header("X-GitHub-Api-Version", "2022-11-28")
            .header("User-Agent", "wtfcode")
            .apply {
                // Content-Type is set only when a body is sent. Extra headers come after the fixed
                // ones.
                if (body != null) header("Content-Type", "application/json")
                for ((name, value) in headers) header(name, value)
            }
            .method(
                method,
                if (body != null) HttpRequest.BodyPublishers.ofString(body) else HttpRequest.BodyPublishers.noBody(),
            )
            .build()
        // Only IOException is mapped to GITHUB_UNREACHABLE (503); other failures from send
        // propagate unchanged.
        return try {
            http.send(req, HttpResponse.BodyHandlers.ofString())
        } catch (e: IOException) {
            throw ApiException(
                "GITHUB_UNREACHABLE",
                "Could not reach GitHub (${e::class.simpleName}). Check the connection and try again.",
                503,
            )
        }
    }

    private fun HttpResponse<String>.readJson(): JsonNode {
        // An unparseable or empty body becomes null. On success it is replaced by an empty object,
        // so callers' path() reads fall back to defaults instead of failing.
        val node = runCatching { Json.mapper.readTree(body().orEmpty()) }.getOrNull()
        if (statusCode() in 200..299) return node ?: Json.mapper.readTree("{}")
        // Any non-2xx status throws here, which includes a 304 or 404 that a caller has not
        // checked first.
        throw errorFor(statusCode(), node, signIn)
    }

    companion object {
        val defaultCacheAge: Duration = Duration.ofSeconds(60)
        val maxCacheAge: Duration = Duration.ofMinutes(5)

        /**
         * One client is shared by every instance that does not pass its own. NORMAL redirects are
         * followed except from https to http.
         */
        private val sharedHttpClient: HttpClient = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(10))
            .followRedirects(HttpClient.Redirect.NORMAL)
            .build()

        /**
         * The freshness a response's `Cache-Control` declares: `max-age`,
         * capped at 5 minutes, or 60 seconds when the header is missing or
         * names no `max-age`. `no-cache` and `no-store` mean ask every time,
         * which is a zero wait.
         */
        fun parseCacheControl(header: String?): Duration {
            if (header == null) return defaultCacheAge
            val directives = header.split(',').map { it.trim().lowercase() }
            // Directives were lowercased, so "No-Cache" also forces a zero wait.
            if ("no-cache" in directives || "no-store" in directives) return Duration.ZERO
            // The first max-age with a numeric value wins. "max-age=abc" is skipped, and a header
            // with no usable max-age falls back to 60 seconds.
            val seconds = directives.firstNotNullOfOrNull { it.removePrefix("max-age=").takeIf { rest -> rest != it }?.toLongOrNull() }
                ?: return defaultCacheAge
            // Negative ages clamp to zero and long ones to 5 minutes. For example, "private,
            // max-age=600" yields 300 seconds and "max-age=-5" yields 0.
            return Duration.ofSeconds(seconds.coerceAtLeast(0)).coerceAtMost(maxCacheAge)
        }

        /**
         * Turns a failed response into an [ApiException]; an organization's
         * OAuth App restriction gets [GitHubSignIn.notApproved]'s wording when
         * a sign-in is given.
         */
        fun errorFor(status: Int, body: JsonNode?, signIn: GitHubSignIn? = null): ApiException {
            val message = body?.path("message")?.asText().orEmpty()
            // The org name is captured from GitHub's message so the advice can name it.
            val oauthRestricted = oauthRestrictionPattern.find(message)
            if (oauthRestricted != null) {
                // Without a sign-in, the generic wording below names the organization instead.
                val detail = signIn?.notApproved(oauthRestricted.groupValues[1])
                    ?: ("The ${oauthRestricted.groupValues[1]} organization lets only apps it approved read its " +
                        "repositories, and it has not approved this GitHub sign-in's app. Ask an owner of " +
                        "${oauthRestricted.groupValues[1]} to approve it, then try again.")
                return ApiException("GITHUB_APP_NOT_APPROVED", detail, 403)
            }
            // `errors` entries may be plain strings or objects with a
            // `message`, so both shapes are read.
            val fields = body?.path("errors")
                ?.mapNotNull { entry -> (if (entry.isString) entry.asText() else entry.path("message").asText()).ifBlank { null } }
                .orEmpty()
            // The top-level message and each `errors` entry are joined with ": " and cut to 400
            // characters, for example "Validation Failed: Reference already exists".
            val detail = (listOf(message) + fields).filter { it.isNotBlank() }.joinToString(": ").take(400)
            return when (status) {
                // A 401 ignores GitHub's detail and always asks for a fresh sign-in.
                401 -> ApiException(
                    "GITHUB_AUTH",
                    "GitHub refused the sign-in: it may have expired or been revoked. Sign in to GitHub again (Settings → GitHub).",
                    401,
                )
                403 -> ApiException(
                    "GITHUB_FORBIDDEN",
                    "GitHub refused: ${detail.ifBlank { "the account lacks permission" }}. " +
                        "The account needs access to this repository's pull requests (and contents, to push).",
                    403,
                )
                404 -> ApiException(
                    "GITHUB_NOT_FOUND",
                    "GitHub did not find it. The repository may be private to this token, or the pull request does not exist.",
                    404,
                )
                422 -> ApiException("GITHUB_REFUSED", "GitHub refused it: ${detail.ifBlank { "unprocessable" }}", 422)
                else -> ApiException("GITHUB_ERROR", "GitHub answered $status" + detail.let { if (it.isBlank()) "" else ": $it" }, 502)
            }
        }

        private val oauthRestrictionPattern =
            Regex("""the `([^`]+)` organization has enabled OAuth App access restrictions""")
    }
}
