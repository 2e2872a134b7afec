package app.review

import app.review.standin.GitWorkspace
import app.review.standin.GitReviewEngine
import app.review.standin.JGitOpener
import app.review.standin.github.GitHubStandIn
import app.review.standin.github.Seed
import app.review.standin.github.SeedLabel
import app.review.standin.github.SeedDevice
import app.review.standin.github.SeedPull
import app.review.standin.github.SeedRepository
import app.review.standin.github.SeedReview
import app.review.standin.github.SeedUser
import com.altatix.client.request.CreatePullRequestRequest
import com.altatix.client.response.github.GitHubWeekResponse
import com.altatix.codereview.github.PullRequestQuery
import com.altatix.git.history.GitHistoryCache
import java.nio.file.Files
import java.nio.file.Path
import java.time.Instant
import java.time.temporal.ChronoUnit
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.eclipse.jgit.api.Git
import org.eclipse.jgit.transport.RefSpec
import org.eclipse.jgit.transport.URIish
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

/** The GitHub jobs of `core`, over a clone whose remote is a repository of the GitHub stand-in. */
class GitHubJobsTest : ToolkitTest() {
    private val httpsUrl = "https://github.com/acme/widget.git"
    private val origin: Path by lazy { tmp.resolve("origin.git") }
    private lateinit var server: GitHubStandIn
    private lateinit var baseSha: String
    private lateinit var featureSha: String
    private val now = Instant.now()

    override val env: Map<String, String>
        get() = mapOf(ReviewToolkit.GITHUB_API_SETTING to server.address, GitHubDeviceLogin.CLIENT_ID_SETTING to "client-1")

    private val core get() = toolkit.core

    @BeforeEach
    fun setUp() {
        Git.init().setBare(true).setDirectory(origin.toFile()).setInitialBranch("main").call().close()
        repo.write("src/App.kt", "fun main() {}\n")
        baseSha = repo.commit("Initial")
        repo.git.remoteAdd().setName("origin").setUri(URIish(httpsUrl)).call()
        GitHubStandIn.routeClone(repo.git.repository, httpsUrl, origin.toString())
        pushAndTrack("main")
        featureSha = commitOnOrigin("feature", "src/Search.kt", "fun search() = 1\n")
        server = GitHubStandIn.start(seed())
    }

    @AfterEach
    fun stopServer() = server.close()

    private fun seed() = Seed(
        users = listOf(SeedUser("alice", "tok-alice"), SeedUser("bob", "tok-bob")),
        device = SeedDevice(interval = 0),
        repositories = listOf(
            SeedRepository("acme", "widget", git = origin.toString(), permissions = mapOf("alice" to "write", "bob" to "read")),
        ),
        pulls = listOf(
            SeedPull("acme/widget", 1, "Add search", "bob", "feature", body = "Adds the search box.",
                createdAt = ago(60), additions = 1500, deletions = 0, labels = listOf(SeedLabel("search", "00ff00")), requestedReviewers = listOf("alice")),
            SeedPull("acme/widget", 2, "feat(parser): faster parse", "alice", "parser", state = "merged",
                headSha = baseSha, baseSha = baseSha, createdAt = ago(40), mergedAt = ago(20),
                additions = 1200, deletions = 10, mergeCommit = baseSha),
        ),
        reviews = listOf(SeedReview("acme/widget", 2, "bob", "APPROVED", submittedAt = ago(30))),
    )

    private fun ago(hours: Long) = now.minus(hours, ChronoUnit.HOURS).toString()

    private fun pushAndTrack(branch: String) {
        repo.git.push().setRemote("origin").setRefSpecs(RefSpec("refs/heads/$branch:refs/heads/$branch")).call()
        repo.git.fetch().setRemote("origin").call()
        repo.git.repository.config.apply {
            setString("branch", branch, "remote", "origin")
            setString("branch", branch, "merge", "refs/heads/$branch")
            save()
        }
    }

    /** Commits [path] on [branch] in another clone and pushes it, so this clone lacks the commit. */
    private fun commitOnOrigin(branch: String, path: String, text: String): String {
        val other = tmp.resolve("other-${System.nanoTime()}")
        Git.cloneRepository().setURI(origin.toUri().toString()).setDirectory(other.toFile()).call().use { git ->
            if (git.repository.resolve("refs/remotes/origin/$branch") != null) {
                git.checkout().setCreateBranch(true).setName(branch).setStartPoint("origin/$branch").call()
            } else {
                git.checkout().setCreateBranch(true).setName(branch).call()
            }
            Files.createDirectories(other.resolve(path).parent)
            Files.writeString(other.resolve(path), text)
            git.add().addFilepattern(".").call()
            val sha = git.commit().setMessage("Change $path").setAuthor("Bob", "bob@example.com").call().name
            git.push().setRefSpecs(RefSpec("refs/heads/$branch:refs/heads/$branch")).call()
            return sha
        }
    }

    private fun signIn(token: String = "tok-alice") = runBlocking { core.loginWithToken(token) }

    private fun fails(code: String, block: suspend () -> Unit): ApiException =
        assertThrows<ApiException> { runBlocking { block() } }.also { assertEquals(code, it.code) }

    /** Asks for a refresh, then reads again until the background search has settled. */
    private suspend fun loadedWeek(client: ReviewClient2 = core): GitHubWeekResponse {
        client.week(null, 7, true)
        return settledWeek(client)
    }

    private suspend fun settledWeek(client: ReviewClient2 = core): GitHubWeekResponse =
        withTimeout(10_000) {
            var week = client.week(null, 7, false)
            while (week.loading) {
                delay(10)
                week = client.week(null, 7, false)
            }
            week
        }

    @Test
    fun `status, token sign-in and disconnect`(): Unit = runBlocking {
        val before = core.fetchStatus()
        assertFalse(before.connected)
        assertEquals("acme/widget", before.repository)
        assertEquals("Not signed in to GitHub.", before.message)

        fails("GITHUB_TOKEN") { core.loginWithToken("two words") }
        fails("GITHUB_AUTH") { core.loginWithToken("tok-nobody") }
        val signed = core.loginWithToken("tok-alice")
        assertEquals(GitHubDeviceLogin.SIGNED_IN, signed.state)
        assertEquals("alice", signed.login)

        val status = core.fetchStatus()
        assertTrue(status.connected && status.bound && status.saved)
        assertEquals("alice", status.login)

        // Signed in still counts as connected on a remote elsewhere; bound needs a GitHub remote.
        repo.git.repository.config.apply { setString("remote", "origin", "url", "https://git.example.org/acme/widget.git"); save() }
        val elsewhere = core.fetchStatus()
        assertEquals(listOf(true, false, "The remote origin is not on GitHub."), listOf(elsewhere.connected, elsewhere.bound, elsewhere.message))

        // currentStatus signs out: the saved token is gone and the status says so.
        val out = core.currentStatus()
        assertFalse(out.connected)
        assertFalse(Files.exists(tmp.resolve("data/github.json")))
    }

    @Test
    fun `device sign-in is answered, declined and cancelled`(): Unit = runBlocking {
        val pending = core.login()
        assertEquals(GitHubDeviceLogin.PENDING, pending.state)
        assertEquals("github.com", pending.host)
        val signedIn = async { core.loginEvents().first { it.state == GitHubDeviceLogin.SIGNED_IN } }
        synchronized(server.state) { assertTrue(server.state.answerDevice(pending.userCode!!, "bob")) }
        assertEquals("bob", withTimeout(5_000) { signedIn.await() }.login)
        assertEquals(GitHubDeviceLogin.SIGNED_IN, core.refreshLogin().state)
        assertEquals("bob", core.fetchStatus().login)

        val again = core.login("GitHub.com")
        synchronized(server.state) { server.state.answerDevice(again.userCode!!, "bob", deny = true) }
        assertEquals(GitHubDeviceLogin.DENIED, withTimeout(5_000) { core.loginEvents().first { it.state != GitHubDeviceLogin.PENDING } }.state)

        core.login()
        val cancelled = core.currentLogin()
        assertEquals(GitHubDeviceLogin.CANCELLED, cancelled.state)
        assertNull(cancelled.userCode)
    }

    @Test
    fun `pull lists are cached and revalidated with ETags, and the caches are registered`(): Unit = runBlocking {
        fails("GITHUB_NOT_CONNECTED") { core.listPullRequests(PullRequestQuery(), false) }
        signIn()
        val registry = CacheRegistry()
        toolkit.setCaches(registry, CacheConfig(tmp.resolve("caches")))
        val names = registry.reports().map { it.name }
        assertTrue("github-pull-lists" in names && "github-weeks" in names, names.toString())
        assertTrue(registry.directories.any { it.toString().contains("github-histories") })

        val first = core.listPullRequests(PullRequestQuery(), false).single()
        assertEquals(1, first.number)
        assertEquals(featureSha, first.headSha)
        assertFalse(first.headAvailable)
        assertEquals(listOf("search"), first.labels.map { it.name })
        assertEquals(listOf("alice"), first.requestedReviewers)
        // Oldest first: #1 was opened before #2.
        assertEquals(listOf(1, 2), core.listPullRequests(PullRequestQuery(state = "all", direction = "asc"), false).map { it.number })

        core.listPullRequests(PullRequestQuery(), true)
        val report = registry.reports().first { it.name == "github-pull-lists" }
        assertEquals("1 revalidated unchanged", report.note)

        synchronized(server.state) { server.state.repo("acme", "widget")!!.pulls.getValue(1).title = "Add fuzzy search" }
        assertEquals("Add search", core.listPullRequests(PullRequestQuery(), false).single().title)
        assertEquals("Add fuzzy search", core.listPullRequests(PullRequestQuery(), true).single().title)
    }

    @Test
    fun `opening a pull request fetches its head, and its description is read`(): Unit = runBlocking {
        signIn()
        val pull = core.getPullRequest(1, "")
        assertTrue(pull.headAvailable)
        assertEquals(featureSha, pull.headSha)
        assertEquals("origin/main", pull.compareBase)
        assertNotNull(repo.git.repository.parseCommit(repo.git.repository.resolve(featureSha)))
        assertEquals("Adds the search box.", core.pullDescription(1).body)
        fails("GITHUB_NOT_FOUND") { core.getPullRequest(9, "") }
    }

    @Test
    fun `creating a pull request needs a title and a pushed branch`(): Unit = runBlocking {
        signIn()
        repo.git.checkout().setCreateBranch(true).setName("topic").call()
        repo.write("src/Topic.kt", "val topic = 1\n")
        repo.commit("Topic")
        fails("PR_TITLE") { core.createPullRequest(CreatePullRequestRequest(" ", "", "main")) }
        fails("PR_UNPUSHED") { core.createPullRequest(CreatePullRequestRequest("Topic", "", "main")) }
        pushAndTrack("topic")
        val created = core.createPullRequest(CreatePullRequestRequest("Topic", "Adds a topic.", "main"))
        assertEquals(3, created.number)
        assertEquals("topic", created.headRef)
        assertEquals(repo.git.repository.resolve("HEAD").name, created.headSha)
        assertTrue(created.headAvailable)
        assertTrue(core.listPullRequests(PullRequestQuery(), false).any { it.number == 3 })
    }

    @Test
    fun `commit status is set on the head, refused when it moved, and a refusal is remembered`(): Unit = runBlocking {
        signIn()
        assertTrue(core.getStatusAbility(1, "").allowed)
        val set = core.fetchStatusSet(1, "success", "Reviewed", featureSha, "")
        assertEquals(featureSha, set.sha)
        val status = synchronized(server.state) { server.state.repo("acme", "widget")!!.statuses.single() }
        assertEquals(listOf(featureSha, "success", "Reviewed"), listOf(status.sha, status.state, status.description))
        fails("STATUS_HEAD_MOVED") { core.fetchStatusSet(1, "success", "Reviewed", baseSha, "") }

        signIn("tok-bob")
        assertFalse(core.getStatusAbility(1, "").allowed)
        fails("GITHUB_FORBIDDEN") { core.fetchStatusSet(1, "failure", "No", featureSha, "") }
        assertTrue(core.getStatusAbility(1, "").reason!!.startsWith("GitHub refused this sign-in a commit status"))
        // Signing out forgets the refusal, so the next sign-in is asked afresh.
        core.currentStatus()
        signIn()
        assertTrue(core.getStatusAbility(1, "").allowed)
    }

    @Test
    fun `week view from the GitHub search, kept on disk, and its retrospective`(): Unit = runBlocking {
        signIn()
        fails("GITHUB_WEEK") { core.week(null, 93) }
        fails("GITHUB_WEEK") { core.week(java.time.LocalDate.now().plusDays(2)) }
        toolkit.setCaches(CacheRegistry(), CacheConfig(tmp.resolve("caches")))
        val week = loadedWeek()
        assertEquals("acme/widget", week.repository)
        assertTrue(week.searched && week.known)
        assertEquals(setOf(1, 2), week.pulls.map { it.number }.toSet())
        assertEquals("merged", week.pulls.first { it.number == 2 }.stage)
        assertEquals(baseSha, week.pulls.first { it.number == 2 }.mergeSha)
        assertEquals(1, week.trends.days.sumOf { it.merged ?: 0 })
        assertEquals(1, week.trends.windows.last().merged)
        assertEquals(1.0, week.flow.first { it.id == "merged" }.weeks.last())
        val alice = week.people.first { it.login == "alice" }
        assertEquals(1, alice.merged)
        assertEquals(20.0, alice.timeToMergeHours!!, 0.1)
        // #1 is open, unreviewed for 60 hours and 1500 lines long; #2's 1210 lines were merged.
        assertEquals(listOf("waiting" to 1, "large" to 1), week.attention.map { it.kind to it.number })
        assertEquals(1, week.trends.windows.last().large)
        assertEquals(setOf("parser", "search"), week.features.map { it.name.lowercase() }.toSet(), week.features.toString())

        // Another toolkit on the same cache folder reads the kept search from disk, without searching.
        val again = ReviewToolkit.create(
            tmp.resolve("data2"), GitWorkspace(repo.root), GitReviewEngine(repo.root), JGitOpener(), ai, null, env = env,
        ).apply { setCaches(CacheRegistry(), CacheConfig(tmp.resolve("caches"))) }.core
        again.loginWithToken("tok-alice")
        assertEquals(week.pulls, again.week().pulls)

        val patterns = RetroAnalyzer.analyze(week)
        assertEquals((1..patterns.size).map { "T$it" }, patterns.map { it.id })
        val retro = assertNotNull(RetroGenerator(ai).summarize(WeekReport(week, patterns), listOf("well", "actions")))
        assertEquals(listOf("well", "actions"), retro.keys.toList())
        assertTrue(retro.values.flatten().isNotEmpty())
        assertTrue(retro.values.flatten().all { p -> p.cites.all { it in patterns.map { t -> t.id } } })
    }

    @Test
    fun `week view takes merges from local git history when a history cache is given`(): Unit = runBlocking {
        signIn()
        repo.write("src/Fix.kt", "val fixed = true\n")
        val fix = repo.commit("Fix the crash (#7)")
        val withHistory = ReviewToolkit.create(
            tmp.resolve("data2"), GitWorkspace(repo.root), GitReviewEngine(repo.root), JGitOpener(), ai, null,
            env = mapOf(ReviewToolkit.GITHUB_API_SETTING to server.address), noHistoryCache = { GitHistoryCache() },
        ).core
        withHistory.loginWithToken("tok-alice")
        // Without a refresh nothing is searched; the first read starts the local history sync.
        val ticks = withHistory.tickStream().first()
        withHistory.week()
        withTimeout(5_000) { withHistory.tickStream().first { it > ticks } }
        val week = withHistory.week()
        val local = week.pulls.single()
        assertEquals(listOf(7, "Fix the crash", true, fix), listOf(local.number, local.title, local.local, local.mergeSha))
        assertFalse(week.searched)
        // The same read without a history cache knows no merges.
        assertTrue(core.week().pulls.isEmpty())
    }

    @Test
    fun `moved heads are reported and resolved, and invalidate ticks and makes the next week read search`(): Unit = runBlocking {
        signIn()
        core.listPullRequests(PullRequestQuery(), false)
        assertEquals(featureSha, core.resolveAlias("origin/feature", "unknown"))
        val moved = async { core.headMovedEvents().first() }
        delay(50)
        val newHead = commitOnOrigin("feature", "src/Search.kt", "fun search() = 2\n")
        core.listPullRequests(PullRequestQuery(), true)
        val event = withTimeout(5_000) { moved.await() }
        assertEquals(listOf("acme/widget", 1, "feature", featureSha, newHead), listOf(event.repository, event.number, event.branch, event.from, event.to))
        assertEquals(newHead, core.resolveAlias("acme/widget", featureSha))

        val tick = core.tickStream().first()
        val next = async { core.tickStream().drop(1).first() }
        delay(50)
        core.invalidate()
        assertEquals(tick + 1, withTimeout(5_000) { next.await() })
        // After invalidate the next plain read of the week searches GitHub; without it nothing is searched.
        assertEquals(setOf(1, 2), settledWeek().pulls.map { it.number }.toSet())
    }
}
