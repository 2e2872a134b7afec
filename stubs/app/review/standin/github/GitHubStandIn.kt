// Stands in for GitHub (the REST API, the GraphQL search and the OAuth device sign-in) as a small
// HTTP server on the loopback address, with its state in memory, seeded from a JSON file. Only the
// endpoints that the code's GitHub client and sign-in call are served, answering in GitHub's shape.
package app.review.standin.github

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.nio.file.Files
import java.nio.file.Path
import java.security.MessageDigest
import java.time.Instant
import java.util.Base64
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import org.eclipse.jgit.lib.CommitBuilder
import org.eclipse.jgit.lib.Constants
import org.eclipse.jgit.lib.FileMode
import org.eclipse.jgit.lib.ObjectId
import org.eclipse.jgit.lib.PersonIdent
import org.eclipse.jgit.lib.RefUpdate
import org.eclipse.jgit.lib.TreeFormatter
import org.eclipse.jgit.revwalk.RevWalk
import org.eclipse.jgit.treewalk.TreeWalk
import tools.jackson.databind.JsonNode
import tools.jackson.databind.json.JsonMapper
import tools.jackson.module.kotlin.kotlinModule

/**
 * The GitHub stand-in. Point the code's GitHub API base at [address]; the device sign-in uses the
 * same address. A device sign-in is answered, as the user would in the browser, with
 * `POST /login/device` (form fields `user_code`, `login` and optionally `decision=deny`) or
 * [StandInState.answerDevice].
 */
class GitHubStandIn private constructor(val state: StandInState, port: Int) : AutoCloseable {
    private val server: HttpServer = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
    private val executor: ExecutorService = Executors.newCachedThreadPool()
    private val search = PullSearch(state)

    /** `http://127.0.0.1:<port>`, with no trailing slash. */
    val address: String

    init {
        server.createContext("/") { exchange ->
            try {
                handle(exchange)
            } finally {
                exchange.close()
            }
        }
        server.executor = executor
        server.start()
        address = "http://${server.address.address.hostAddress}:${server.address.port}"
        state.address = address
    }

    override fun close() {
        server.stop(0)
        executor.shutdownNow()
        state.repos.values.forEach { it.git.close() }
    }

    private class Reply(val status: Int, val body: Any?, val headers: Map<String, String> = emptyMap())

    private class Refused(val status: Int, val body: Map<String, Any?>) : RuntimeException(body["message"]?.toString())

    private fun refuse(status: Int, message: String, errors: List<Any>? = null): Nothing =
        throw Refused(status, buildMap {
            put("message", message)
            if (errors != null) put("errors", errors)
            put("documentation_url", "https://docs.github.com/rest")
        })

    private fun handle(exchange: HttpExchange) {
        val reply = try {
            synchronized(state) { route(exchange) }
        } catch (e: Refused) {
            Reply(e.status, e.body)
        } catch (e: Exception) {
            // Every other exception, not only unreadable JSON, comes back as a 400 with this
            // parsing message; GitHub gives that message only for request bodies it cannot parse.
            Reply(400, mapOf("message" to "Problems parsing JSON: ${e.message}"))
        }
        val bytes = if (reply.status == 304 || reply.body == null) ByteArray(0) else mapper.writeValueAsBytes(reply.body)
        exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        reply.headers.forEach { (k, v) -> exchange.responseHeaders.add(k, v) }
        exchange.sendResponseHeaders(reply.status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty()) exchange.responseBody.use { it.write(bytes) }
    }

    private fun route(exchange: HttpExchange): Reply {
        val method = exchange.requestMethod.uppercase()
        // GitHub Enterprise keeps its API under /api/v3 and GraphQL at /api/graphql.
        val path = exchange.requestURI.rawPath.removePrefix("/api/v3").removePrefix("/api").trimEnd('/')
        val parts = path.split('/').filter { it.isNotEmpty() }.map { URLDecoder.decode(it, Charsets.UTF_8) }
        val body = exchange.requestBody.readAllBytes().toString(Charsets.UTF_8)

        when {
            method == "POST" && path == "/login/device/code" -> return deviceCode(form(exchange, body))
            method == "POST" && path == "/login/oauth/access_token" -> return accessToken(form(exchange, body))
            method == "POST" && path == "/login/device" -> return answerDevice(form(exchange, body))
        }

        val token = authenticate(exchange)
        val scopesHeader = token.scopes?.let { mapOf("X-OAuth-Scopes" to it.joinToString(", ")) } ?: emptyMap()
        val reply = when {
            // Only login and type are given, where GitHub's authenticated user carries many more
            // fields, such as id and name.
            method == "GET" && path == "/user" ->
                Reply(200, mapOf("login" to token.login, "type" to state.userType(token.login)))
            method == "POST" && path == "/graphql" -> graphql(token, json(body))
            parts.size >= 3 && parts[0] == "repos" -> repoRoute(method, parts.drop(3), exchange, token, json(body), state.repo(parts[1], parts[2]))
            else -> refuse(404, "Not Found")
        }
        return Reply(reply.status, reply.body, scopesHeader + reply.headers)
    }

    private fun repoRoute(
        method: String,
        rest: List<String>,
        exchange: HttpExchange,
        token: StandInToken,
        body: JsonNode,
        found: StandInRepo?,
    ): Reply {
        val repo = found?.takeIf { it.permission(token.login) != null } ?: refuse(404, "Not Found")
        return when {
            method == "GET" && rest.isEmpty() -> Reply(200, repoJson(repo, token.login))
            method == "GET" && rest == listOf("pulls") -> listPulls(repo, exchange)
            method == "POST" && rest == listOf("pulls") -> createPull(repo, token, body)
            method == "GET" && rest.size == 2 && rest[0] == "pulls" -> Reply(200, pullJson(repo, pullOf(repo, rest[1])))
            method == "POST" && rest.size == 3 && rest[0] == "pulls" && rest[2] == "reviews" ->
                createReview(repo, token, pullOf(repo, rest[1]), body)
            method == "POST" && rest.size == 2 && rest[0] == "statuses" -> createStatus(repo, token, rest[1], body)
            method == "GET" && rest.size >= 4 && rest.take(3) == listOf("git", "ref", "heads") -> {
                val branch = rest.drop(3).joinToString("/")
                val sha = state.branchSha(repo, branch) ?: refuse(404, "Not Found")
                Reply(200, refJson(repo, "refs/heads/$branch", sha))
            }
            method == "GET" && rest.size == 3 && rest.take(2) == listOf("git", "commits") -> Reply(200, commitJson(repo, rest[2]))
            method == "POST" && rest == listOf("git", "blobs") -> createBlob(repo, token, body)
            method == "POST" && rest == listOf("git", "trees") -> createTree(repo, token, body)
            method == "POST" && rest == listOf("git", "commits") -> createCommit(repo, token, body)
            method == "POST" && rest == listOf("git", "refs") -> createRef(repo, token, body)
            method == "PATCH" && rest.size >= 4 && rest.take(3) == listOf("git", "refs", "heads") ->
                updateRef(repo, token, rest.drop(3).joinToString("/"), body)
            else -> refuse(404, "Not Found")
        }
    }

    // --- auth -----------------------------------------------------------------------------

    private fun authenticate(exchange: HttpExchange): StandInToken {
        // A request without a token is refused here on every endpoint except sign-in, while GitHub
        // answers reads of public repositories without one.
        val header = exchange.requestHeaders.getFirst("Authorization") ?: refuse(401, "Requires authentication")
        val value = header.substringAfter(' ', "").trim()
        return state.tokens[value] ?: refuse(401, "Bad credentials")
    }

    /** Refuses a write without push access, or with a token whose scopes do not allow it. */
    private fun requireWrite(repo: StandInRepo, token: StandInToken, vararg scopes: String) {
        val allowed = token.scopes == null ||
            token.scopes.any { it == "repo" || it in scopes || (!repo.isPrivate && it == "public_repo") }
        // A private repository hides itself from a token that may not write to it.
        if (!allowed) refuse(if (repo.isPrivate) 404 else 403, if (repo.isPrivate) "Not Found" else "Resource not accessible by personal access token")
        if (!repo.canPush(token.login)) refuse(403, "Must have push access to repository")
    }

    // --- repositories and pulls -----------------------------------------------------------

    private fun repoJson(repo: StandInRepo, login: String): Map<String, Any?> {
        val permission = repo.permission(login)
        return mapOf(
            "name" to repo.name,
            "full_name" to repo.slug,
            "owner" to mapOf("login" to repo.owner),
            "private" to repo.isPrivate,
            "visibility" to if (repo.isPrivate) "private" else "public",
            "html_url" to "${state.address}/${repo.slug}",
            "permissions" to mapOf(
                "admin" to (permission == "admin"),
                "push" to repo.canPush(login),
                "pull" to (permission != null),
            ),
        )
    }

    private fun pullOf(repo: StandInRepo, number: String): StandInPull =
        number.toIntOrNull()?.let { repo.pulls[it] } ?: refuse(404, "Not Found")

    private fun pullJson(repo: StandInRepo, pull: StandInPull): Map<String, Any?> {
        val head = state.headOf(repo, pull)
        val base = state.baseOf(repo, pull)
        val (added, removed) = state.linesOf(repo, pull)
        return mapOf(
            "number" to pull.number,
            "state" to if (pull.state == "open") "open" else "closed",
            "title" to pull.title,
            "body" to pull.body,
            "draft" to pull.draft,
            "html_url" to "${state.address}/${repo.slug}/pull/${pull.number}",
            "user" to mapOf("login" to pull.user, "type" to state.userType(pull.user)),
            "created_at" to pull.createdAt.toString(),
            "updated_at" to pull.updatedAt.toString(),
            "closed_at" to pull.closedAt?.toString(),
            "merged_at" to pull.mergedAt?.toString(),
            "merge_commit_sha" to pull.mergeCommit,
            "labels" to pull.labels.map { mapOf("name" to it.name, "color" to it.color) },
            "requested_reviewers" to pull.requestedReviewers.map { mapOf("login" to it) },
            "head" to mapOf("ref" to pull.headRef, "sha" to head, "label" to "${repo.owner}:${pull.headRef}", "repo" to mapOf("full_name" to repo.slug)),
            "base" to mapOf("ref" to pull.baseRef, "sha" to base, "label" to "${repo.owner}:${pull.baseRef}", "repo" to mapOf("full_name" to repo.slug)),
            "additions" to added,
            "deletions" to removed,
        )
    }

    /** The list, with an ETag over its body: a matching `If-None-Match` gets a bodiless 304. */
    private fun listPulls(repo: StandInRepo, exchange: HttpExchange): Reply {
        val query = exchange.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }
            .associate { URLDecoder.decode(it.substringBefore('='), Charsets.UTF_8) to URLDecoder.decode(it.substringAfter('='), Charsets.UTF_8) }
        // Only state, sort, direction, per_page and page are read; GitHub's head and base filters
        // are ignored, and any sort other than updated, such as popularity, falls back to creation
        // time.
        val wanted = query["state"] ?: "open"
        val perPage = (query["per_page"]?.toIntOrNull() ?: 30).coerceIn(1, 100)
        val page = (query["page"]?.toIntOrNull() ?: 1).coerceAtLeast(1)
        val key: (StandInPull) -> Instant = if (query["sort"] == "updated") { p -> p.updatedAt } else { p -> p.createdAt }
        repo.pulls.values.forEach { state.headOf(repo, it) }
        val sorted = repo.pulls.values
            .filter { wanted == "all" || (wanted == "open") == (it.state == "open") }
            .sortedWith(compareBy(key).thenBy { it.number })
            .let { if (query["direction"] == "asc") it else it.reversed() }
        // Each listed pull is built by pullJson, so the list carries additions and deletions,
        // which GitHub gives only for a single pull.
        val body = sorted.drop((page - 1) * perPage).take(perPage).map { pullJson(repo, it) }
        val etag = "W/\"" + sha1(mapper.writeValueAsBytes(body)) + "\""
        val headers = mapOf("ETag" to etag, "Cache-Control" to "private, max-age=60, s-maxage=60")
        val held = exchange.requestHeaders.getFirst("If-None-Match")
        return if (held != null && held == etag) Reply(304, null, headers) else Reply(200, body, headers)
    }

    private fun createPull(repo: StandInRepo, token: StandInToken, body: JsonNode): Reply {
        if (token.scopes != null && token.scopes.none { it == "repo" || (!repo.isPrivate && it == "public_repo") }) {
            refuse(if (repo.isPrivate) 404 else 403, if (repo.isPrivate) "Not Found" else "Resource not accessible by personal access token")
        }
        val title = body.path("title").asString("")
        // The owner before ':' is dropped, so head always names a branch of this repository, where
        // GitHub looks the branch up in that owner's fork.
        val head = body.path("head").asString("").substringAfter(':')
        val base = body.path("base").asString("")
        if (title.isBlank()) refuse(422, "Validation Failed", listOf(mapOf("resource" to "PullRequest", "field" to "title", "code" to "missing_field")))
        val headSha = state.branchSha(repo, head)
            ?: refuse(422, "Validation Failed", listOf(mapOf("resource" to "PullRequest", "field" to "head", "code" to "invalid")))
        val baseSha = state.branchSha(repo, base)
            ?: refuse(422, "Validation Failed", listOf(mapOf("resource" to "PullRequest", "field" to "base", "code" to "invalid")))
        if (headSha == baseSha) refuse(422, "Validation Failed", listOf(mapOf("message" to "No commits between $base and $head")))
        if (repo.pulls.values.any { it.state == "open" && it.headRef == head && it.baseRef == base }) {
            refuse(422, "Validation Failed", listOf(mapOf("message" to "A pull request already exists for ${repo.owner}:$head.")))
        }
        val number = (repo.pulls.keys + repo.pulls.values.flatMap { p -> p.closes.map { it.number } }).maxOrNull()?.plus(1) ?: 1
        val now = Instant.now()
        val pull = StandInPull(
            number, title, body.path("body").asString(""), "open", body.path("draft").asBoolean(false), token.login,
            head, base, headSha, baseSha, now, now, null, null, emptyList(), mutableListOf(), null, null, null, emptyList(), null,
        )
        repo.pulls[number] = pull
        return Reply(201, pullJson(repo, pull))
    }

    private fun createReview(repo: StandInRepo, token: StandInToken, pull: StandInPull, body: JsonNode): Reply {
        requireScopeToRead(repo, token)
        val event = body.path("event").asString("")
        val text = body.path("body").asString("")
        val comments = body.path("comments").values().toList()
        val reviewState = when (event) {
            "APPROVE" -> "APPROVED"
            "REQUEST_CHANGES" -> "CHANGES_REQUESTED"
            "COMMENT" -> "COMMENTED"
            else -> refuse(422, "Unprocessable Entity", listOf("Event must be APPROVE, REQUEST_CHANGES or COMMENT."))
        }
        if (token.login == pull.user && event != "COMMENT") {
            refuse(422, "Unprocessable Entity", listOf(if (event == "APPROVE") "Can not approve your own pull request" else "Can not request changes on your own pull request"))
        }
        if (event != "APPROVE" && text.isBlank() && comments.isEmpty()) {
            refuse(422, "Unprocessable Entity", listOf("Review body is required for this event."))
        }
        val head = state.headOf(repo, pull)
        val commitId = body.path("commit_id").asString("").ifBlank { head }
        if (commitId != head && !state.hasObject(repo, commitId)) refuse(422, "Unprocessable Entity", listOf("No commit found for SHA: $commitId"))
        val changed = state.changedPaths(repo, pull)
        val kept = comments.map { c ->
            val path = c.path("path").asString("")
            val line = c.path("line").asInt(0)
            val side = c.path("side").asString("RIGHT")
            val startLine = c.path("start_line").takeIf { !it.isMissingNode && !it.isNull }?.asInt()
            if (path.isBlank() || line < 1 || c.path("body").asString("").isBlank() || side !in setOf("LEFT", "RIGHT")) {
                refuse(422, "Unprocessable Entity", listOf("A review comment needs a path, a line, a side and a body."))
            }
            if (startLine != null && startLine >= line) refuse(422, "Unprocessable Entity", listOf("start_line must be before line."))
            // Only the path is checked against the changed files; a line outside the diff is kept
            // here, where GitHub refuses it with a 422.
            if (changed != null && path !in changed) {
                refuse(422, "Unprocessable Entity", listOf("Pull request review thread path could not be resolved"))
            }
            mapOf("path" to path, "line" to line, "side" to side, "start_line" to startLine, "body" to c.path("body").asString(""))
        }
        val review = StandInReview(state.newId(), token.login, reviewState, text, commitId, Instant.now(), kept)
        pull.reviews += review
        pull.requestedReviewers.remove(token.login)
        pull.updatedAt = review.submittedAt
        return Reply(200, mapOf(
            "id" to review.id,
            "user" to mapOf("login" to review.user),
            "body" to review.body,
            "state" to review.state,
            "commit_id" to review.commitId,
            "submitted_at" to review.submittedAt.toString(),
            "html_url" to "${state.address}/${repo.slug}/pull/${pull.number}#pullrequestreview-${review.id}",
        ))
    }

    /** A private repository needs the repo scope to be read with a classic token. */
    private fun requireScopeToRead(repo: StandInRepo, token: StandInToken) {
        if (repo.isPrivate && token.scopes != null && "repo" !in token.scopes) refuse(404, "Not Found")
    }

    private fun createStatus(repo: StandInRepo, token: StandInToken, sha: String, body: JsonNode): Reply {
        requireWrite(repo, token, "repo:status")
        val statusState = body.path("state").asString("")
        if (statusState !in setOf("error", "failure", "pending", "success")) {
            refuse(422, "Validation Failed", listOf(mapOf("resource" to "Status", "field" to "state", "code" to "invalid")))
        }
        val known = state.hasObject(repo, sha) || repo.pulls.values.any { it.headSha == sha }
        if (!known) refuse(422, "No commit found for SHA: $sha")
        val status = StandInStatus(
            state.newId(), sha, statusState, body.path("context").asString("default"),
            body.path("description").takeIf { !it.isMissingNode && !it.isNull }?.asString(),
            body.path("target_url").takeIf { !it.isMissingNode && !it.isNull }?.asString(),
            token.login, Instant.now(),
        )
        repo.statuses += status
        return Reply(201, mapOf(
            "id" to status.id,
            "state" to status.state,
            "context" to status.context,
            "description" to status.description,
            "target_url" to status.targetUrl,
            "creator" to mapOf("login" to status.creator),
            "created_at" to status.createdAt.toString(),
        ))
    }

    // --- git data -------------------------------------------------------------------------

    private fun refJson(repo: StandInRepo, ref: String, sha: String): Map<String, Any?> =
        mapOf("ref" to ref, "object" to mapOf("sha" to sha, "type" to "commit"), "url" to "${state.address}/repos/${repo.slug}/git/$ref")

    private fun commitJson(repo: StandInRepo, sha: String): Map<String, Any?> {
        val id = runCatching { ObjectId.fromString(sha) }.getOrNull() ?: refuse(404, "Not Found")
        return runCatching {
            RevWalk(repo.git).use { walk ->
                val commit = walk.parseCommit(id)
                // Only sha, tree, message and parents are given; GitHub's git commit also carries
                // author, committer and url.
                mapOf(
                    "sha" to commit.name,
                    "tree" to mapOf("sha" to commit.tree.name),
                    "message" to commit.fullMessage,
                    "parents" to commit.parents.map { mapOf("sha" to it.name) },
                )
            }
        }.getOrNull() ?: refuse(404, "Not Found")
    }

    private fun createBlob(repo: StandInRepo, token: StandInToken, body: JsonNode): Reply {
        requireWrite(repo, token)
        val content = body.path("content").asString("")
        val bytes = if (body.path("encoding").asString("utf-8") == "base64") Base64.getMimeDecoder().decode(content) else content.toByteArray()
        val id = insert(repo) { it.insert(Constants.OBJ_BLOB, bytes) }
        return Reply(201, mapOf("sha" to id.name, "url" to "${state.address}/repos/${repo.slug}/git/blobs/${id.name}"))
    }

    /** A tree from [body]'s entries laid over `base_tree`; paths may name nested folders. */
    private fun createTree(repo: StandInRepo, token: StandInToken, body: JsonNode): Reply {
        requireWrite(repo, token)
        val files = sortedMapOf<String, Pair<FileMode, ObjectId>>()
        val baseTree = body.path("base_tree").takeIf { !it.isMissingNode && !it.isNull }?.asString()
        if (baseTree != null) {
            val treeId = runCatching { ObjectId.fromString(baseTree) }.getOrNull()
                ?: refuse(422, "base_tree is not a valid tree oid")
            runCatching {
                TreeWalk(repo.git).use { walk ->
                    walk.addTree(treeId)
                    walk.isRecursive = true
                    while (walk.next()) files[walk.pathString] = walk.getFileMode(0) to walk.getObjectId(0)
                }
            }.onFailure { refuse(422, "base_tree is not a valid tree oid") }
        }
        for (entry in body.path("tree").values()) {
            val path = entry.path("path").asString("")
            val sha = entry.path("sha")
            if (path.isBlank() || path.startsWith("/") || path.split('/').any { it.isEmpty() || it == ".." }) {
                refuse(422, "Validation Failed", listOf(mapOf("resource" to "Tree", "field" to "path", "code" to "invalid")))
            }
            if (sha.isNull) {
                files.remove(path)
                continue
            }
            val mode = FileMode.fromBits(entry.path("mode").asString("100644").toInt(8))
            val id = if (sha.isMissingNode) {
                insert(repo) { it.insert(Constants.OBJ_BLOB, entry.path("content").asString("").toByteArray()) }
            } else {
                ObjectId.fromString(sha.asString()).also { if (!state.hasObject(repo, it.name)) refuse(422, "Invalid tree info: object ${it.name} does not exist") }
            }
            files[path] = mode to id
        }
        val id = writeTree(repo, files)
        return Reply(201, mapOf("sha" to id.name, "url" to "${state.address}/repos/${repo.slug}/git/trees/${id.name}"))
    }

    /** Writes the nested trees for [files] (path → mode and object) and returns the top one. */
    private fun writeTree(repo: StandInRepo, files: Map<String, Pair<FileMode, ObjectId>>): ObjectId {
        val here = files.filterKeys { '/' !in it }
        val below = files.filterKeys { '/' in it }.entries.groupBy({ it.key.substringBefore('/') }, { it.key.substringAfter('/') to it.value })
        val entries = here.map { (name, v) -> Triple(name, v.first, v.second) } +
            below.map { (dir, list) -> Triple(dir, FileMode.TREE, writeTree(repo, list.toMap())) }
        // Git orders a tree's entries by name, with a folder's name read as if it ended in '/'.
        val sorted = entries.sortedWith { a, b ->
            val ka = a.first + if (a.second == FileMode.TREE) "/" else ""
            val kb = b.first + if (b.second == FileMode.TREE) "/" else ""
            ka.toByteArray().let { x -> kb.toByteArray().let { y -> compareBytes(x, y) } }
        }
        val formatter = TreeFormatter()
        sorted.forEach { (name, mode, id) -> formatter.append(name, mode, id) }
        return insert(repo) { it.insert(formatter) }
    }

    private fun compareBytes(a: ByteArray, b: ByteArray): Int {
        for (i in 0 until minOf(a.size, b.size)) {
            val d = (a[i].toInt() and 0xff) - (b[i].toInt() and 0xff)
            if (d != 0) return d
        }
        return a.size - b.size
    }

    private fun createCommit(repo: StandInRepo, token: StandInToken, body: JsonNode): Reply {
        requireWrite(repo, token)
        val tree = body.path("tree").asString("")
        val parents = body.path("parents").values().map { it.asString() }
        if (!state.hasObject(repo, tree) || parents.any { !state.hasObject(repo, it) }) {
            refuse(422, "Validation Failed", listOf(mapOf("resource" to "Commit", "field" to "tree", "code" to "invalid")))
        }
        // Author and committer are always the token's login with the noreply address and the
        // current time; the body's author, committer and signature fields, which GitHub honours,
        // are ignored.
        val person = PersonIdent(token.login, "${token.login}@users.noreply.github.com")
        val builder = CommitBuilder().apply {
            setTreeId(ObjectId.fromString(tree))
            setParentIds(parents.map(ObjectId::fromString))
            author = person
            committer = person
            message = body.path("message").asString("")
        }
        val id = insert(repo) { it.insert(builder) }
        return Reply(201, commitJson(repo, id.name))
    }

    private fun createRef(repo: StandInRepo, token: StandInToken, body: JsonNode): Reply {
        requireWrite(repo, token)
        val ref = body.path("ref").asString("")
        val sha = body.path("sha").asString("")
        if (!ref.startsWith("refs/") || ref.count { it == '/' } < 2) refuse(422, "Reference name is not valid")
        if (repo.git.exactRef(ref) != null) refuse(422, "Reference already exists")
        if (!state.hasObject(repo, sha)) refuse(422, "Object does not exist")
        val update = repo.git.updateRef(ref).apply { setNewObjectId(ObjectId.fromString(sha)); setExpectedOldObjectId(ObjectId.zeroId()) }
        if (update.update() !in setOf(RefUpdate.Result.NEW, RefUpdate.Result.FAST_FORWARD)) refuse(422, "Reference already exists")
        return Reply(201, refJson(repo, ref, sha))
    }

    /** Moves a branch; without `force` only a fast-forward is taken. */
    private fun updateRef(repo: StandInRepo, token: StandInToken, branch: String, body: JsonNode): Reply {
        requireWrite(repo, token)
        val ref = "refs/heads/$branch"
        val old = repo.git.exactRef(ref)?.objectId ?: refuse(422, "Reference does not exist")
        val sha = body.path("sha").asString("")
        if (!state.hasObject(repo, sha)) refuse(422, "Object does not exist")
        val target = ObjectId.fromString(sha)
        val force = body.path("force").asBoolean(false)
        if (!force) {
            val fastForward = RevWalk(repo.git).use { it.isMergedInto(it.parseCommit(old), it.parseCommit(target)) }
            if (!fastForward) refuse(422, "Update is not a fast forward")
        }
        repo.git.updateRef(ref).apply { setNewObjectId(target); setForceUpdate(true) }.forceUpdate()
        return Reply(200, refJson(repo, ref, sha))
    }

    private fun <T> insert(repo: StandInRepo, write: (org.eclipse.jgit.lib.ObjectInserter) -> T): T =
        repo.git.newObjectInserter().use { inserter -> write(inserter).also { inserter.flush() } }

    // --- GraphQL --------------------------------------------------------------------------

    private fun graphql(token: StandInToken, body: JsonNode): Reply {
        val query = body.path("query").asString("")
        if (!Regex("""\bsearch\s*\(""").containsMatchIn(query)) {
            // Any GraphQL query without a search field gets only this error, where GitHub would
            // run it.
            return Reply(200, mapOf("errors" to listOf(mapOf("message" to "This stand-in answers only the pull request search."))))
        }
        val variables = body.path("variables")
        val q = variables.path("q").asString("")
        val after = variables.path("after").takeIf { !it.isMissingNode && !it.isNull }?.asString()
        // Only a first written literally in the query is read; one passed as a variable is ignored
        // and the page size falls to 50, where GitHub would use the variable.
        val first = Regex("""first:\s*(\d+)""").find(query)?.groupValues?.get(1)?.toInt() ?: 50
        return Reply(200, mapOf("data" to search.search(token.login, q, first, after)))
    }

    // --- device sign-in -------------------------------------------------------------------

    private fun deviceCode(form: Map<String, String>): Reply {
        val clientId = form["client_id"].orEmpty()
        // With no clients seeded, any non-blank client_id is taken, while GitHub accepts only the
        // ids of registered apps.
        if (clientId.isBlank() || (state.clients.isNotEmpty() && clientId !in state.clients)) {
            return Reply(401, mapOf("error" to "incorrect_client_credentials", "message" to "The client_id is not valid."))
        }
        val code = DeviceCode(
            deviceCode = state.randomHex(20),
            userCode = state.randomHex(4).uppercase().let { it.take(4) + "-" + it.drop(4) },
            scopes = form["scope"].orEmpty().split(' ', ',').filter { it.isNotBlank() },
            expiresAt = Instant.now().plusSeconds(state.device.expiresIn),
            interval = state.device.interval,
        )
        state.deviceCodes[code.deviceCode] = code
        return Reply(200, mapOf(
            "device_code" to code.deviceCode,
            "user_code" to code.userCode,
            "verification_uri" to "${state.address}/login/device",
            "expires_in" to state.device.expiresIn,
            "interval" to code.interval,
        ))
    }

    /** GitHub answers every poll with 200 and an `error` until the user has answered. */
    private fun accessToken(form: Map<String, String>): Reply {
        val code = state.deviceCodes[form["device_code"].orEmpty()]
        val now = Instant.now()
        val error = when {
            code == null || code.used -> "bad_verification_code"
            form["grant_type"] != "urn:ietf:params:oauth:grant-type:device_code" -> "unsupported_grant_type"
            now >= code.expiresAt -> "expired_token"
            code.denied -> "access_denied"
            // Asking again before the interval is up slows the client down by 5 s.
            code.lastPoll?.let { now.toEpochMilli() - it.toEpochMilli() < code.interval * 1000 - 200 } == true -> {
                code.interval += 5
                "slow_down"
            }
            code.approvedBy == null -> "authorization_pending"
            else -> null
        }
        code?.lastPoll = now
        if (error != null) {
            return Reply(200, buildMap {
                put("error", error)
                if (error == "slow_down") put("interval", code?.interval)
            })
        }
        code!!.used = true
        val token = state.issueToken(code.approvedBy!!, code.scopes)
        return Reply(200, mapOf("access_token" to token.value, "token_type" to "bearer", "scope" to code.scopes.joinToString(",")))
    }

    /** What the browser page does once the user has entered the code and chosen. */
    private fun answerDevice(form: Map<String, String>): Reply {
        val deny = form["decision"] == "deny"
        if (!state.answerDevice(form["user_code"].orEmpty(), form["login"].orEmpty(), deny)) {
            refuse(404, "No such code, or no such user.")
        }
        return Reply(200, mapOf("status" to if (deny) "denied" else "approved"))
    }

    private fun form(exchange: HttpExchange, body: String): Map<String, String> {
        val type = exchange.requestHeaders.getFirst("Content-Type").orEmpty()
        if (type.startsWith("application/json")) {
            return json(body).properties().associate { (k, v) -> k to v.asString("") }
        }
        val raw = (exchange.requestURI.rawQuery.orEmpty() + "&" + body).split('&').filter { '=' in it }
        return raw.associate { URLDecoder.decode(it.substringBefore('='), Charsets.UTF_8) to URLDecoder.decode(it.substringAfter('='), Charsets.UTF_8) }
    }

    private fun json(body: String): JsonNode = if (body.isBlank()) mapper.createObjectNode() else mapper.readTree(body)

    private fun sha1(bytes: ByteArray): String =
        MessageDigest.getInstance("SHA-1").digest(bytes).joinToString("") { "%02x".format(it) }

    companion object {
        private val mapper: JsonMapper = JsonMapper.builder().addModule(kotlinModule()).build()

        /** Starts the stand-in on the loopback [port] (0 picks a free one) with the state in [seed]. */
        fun start(seed: Seed, port: Int = 0): GitHubStandIn = GitHubStandIn(StandInState(seed), port)

        /** Starts the stand-in with the seed read from the JSON file [seedFile]. */
        fun start(seedFile: Path, port: Int = 0): GitHubStandIn =
            start(mapper.readValue(Files.readString(seedFile), Seed::class.java), port)

        /**
         * Points a clone's git traffic for [httpsUrl] (a seeded repository's
         * `https://<host>/<owner>/<name>.git`) at [gitPath], the local repository its seed names:
         * remotes with that URL through `url.<path>.insteadOf`, and a fetch by the URL itself (as
         * with a token) through a remote section named by the URL.
         */
        fun routeClone(clone: org.eclipse.jgit.lib.Repository, httpsUrl: String, gitPath: String) {
            clone.config.apply {
                setString("url", gitPath, "insteadOf", httpsUrl)
                setString("remote", httpsUrl, "url", gitPath)
                save()
            }
        }

        /** `main <seed.json> [port]`: starts the stand-in and prints its address. */
        @JvmStatic
        fun main(args: Array<String>) {
            if (args.isEmpty()) {
                System.err.println("usage: GitHubStandIn <seed.json> [port]")
                return
            }
            val standIn = start(Path.of(args[0]), args.getOrNull(1)?.toInt() ?: 0)
            println(standIn.address)
        }
    }
}
