package app.review

import app.review.standin.GitWorkspace
import app.review.standin.StandInAiClient
import app.review.standin.github.GitHubStandIn
import app.review.standin.github.Seed
import app.review.standin.github.SeedPull
import app.review.standin.github.SeedRepository
import app.review.standin.github.SeedUser
import com.altatix.client.request.DraftCommentAddRequest
import com.altatix.client.request.DraftCommentUpdateRequest
import com.altatix.client.request.DraftReviewRequest
import com.altatix.client.request.DraftSummaryRequest
import com.altatix.client.request.PostReviewRequest
import com.altatix.client.response.DraftLogLine
import com.altatix.client.response.RequirementVerdictResponse
import com.altatix.client.response.WalkStepResponse
import com.altatix.codereview.github.EvidenceBranch
import com.altatix.codereview.store.Draft
import com.altatix.codereview.store.DraftComment
import com.altatix.codereview.store.ReviewRun
import com.altatix.sqlite.SqliteDatabase
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue
import dev.langchain4j.model.chat.request.ChatRequest
import dev.langchain4j.model.chat.response.ChatResponse
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.eclipse.jgit.api.Git
import org.eclipse.jgit.lib.ObjectId
import org.eclipse.jgit.revwalk.RevWalk
import org.eclipse.jgit.treewalk.TreeWalk
import org.eclipse.jgit.transport.RefSpec
import org.eclipse.jgit.transport.URIish
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

/**
 * The saved-draft jobs of `drafts` over the toolkit's SQLite file: reading and editing a draft, its
 * history, posting it to the GitHub stand-in, reviewed ranges and review runs. Drafts and runs are
 * seeded through the program's own stores on the same database file, as a drafting run writes them.
 */
class DraftStoreJobsTest : ToolkitTest() {
    /**
     * Both are set by setUp before every test and together form the range key `base..head`.
     */
    private lateinit var base: String
    private lateinit var head: String
    private var server: GitHubStandIn? = null

    /**
     * The API setting is passed only once a server exists, so tests that never start one run
     * without it.
     */
    override val env: Map<String, String>
        get() = server?.let { mapOf(ReviewToolkit.GITHUB_API_SETTING to it.address) } ?: emptyMap()

    /** While set, every chat call of the AI waits for it, so a drafting run stays live. */
    private var hold: CompletableDeferred<Unit>? = null
    /**
     * Delegates everything to StandInAiClient except chat, which first waits on `hold` when it is
     * set.
     */
    override val ai: AiClient by lazy {
        val inner = StandInAiClient()
        object : AiClient by inner {
            override suspend fun chat(kind: String, request: ChatRequest): ChatResponse {
                hold?.await()
                return inner.chat(kind, request)
            }
        }
    }

    private val drafts get() = toolkit.drafts
    /**
     * The workspace path serves as the first key of every store call, next to the range key.
     */
    private val ws get() = GitWorkspace(repo.root).path.toString()
    private val range get() = "$base..$head"

    // A second handle on the toolkit's database file, through the stores the toolkit builds over it.
    private val db by lazy { toolkit; SqliteDatabase.open(tmp.resolve("data/codereview.db"), ReviewDatabase.schema) }
    private val store by lazy { SqliteReviewStore(db) }
    private val runs by lazy { SqliteReviewRunStore(db) }

    @BeforeEach
    fun setUp() {
        repo.write("src/Calc.kt", (1..10).joinToString("\n", postfix = "\n") { "val v$it = $it" })
        base = repo.commit("Initial")
        repo.write("src/Calc.kt", (1..10).joinToString("\n", postfix = "\n") { if (it == 3) "val v3 = 33" else "val v$it = $it" })
        head = repo.commit("Change v3")
    }

    /**
     * Always a head-side comment on src/Calc.kt with severity `concern`; only the id, line, status
     * and origin vary.
     */
    private fun comment(id: String, line: Int, status: String = "draft", origin: String = "ai") =
        DraftComment(id, "src/Calc.kt", "head", line, null, "Body of $id", "concern", origin, null, status)

    /**
     * A walk step and a requirement verdict are included, so that restoring from history can be
     * shown to bring both back.
     */
    private fun draft(summary: String = "Looks fine overall.") = Draft(
        summary, "comment", null, null, null, "m1", 2, 2, System.currentTimeMillis(), provider = "p1",
        walk = listOf(WalkStepResponse("src/Calc.kt", 0, "head", 3, 3, thinking = "v3 changes")),
        requirements = listOf(RequirementVerdictResponse("R1", "met", "v3 is 33")),
    )

    private fun seedDraft(vararg comments: DraftComment, summary: String = "Looks fine overall.", rangeKey: String = range) =
        store.storeDraft(ws, rangeKey, draft(summary), comments.toList())

    /**
     * The block runs in its own runBlocking because assertThrows takes a plain function. The HTTP
     * status is checked only when one is given.
     */
    private fun fails(code: String, status: Int? = null, block: suspend () -> Unit): ApiException =
        assertThrows<ApiException> { runBlocking { block() } }.also {
            assertEquals(code, it.code)
            if (status != null) assertEquals(status, it.status)
        }

    @Test
    fun `reads the saved draft with each comment checked against the diff`(): Unit = runBlocking {
        assertEquals("none", drafts.fetchDraftReview(base, head).status)
        seedDraft(comment("c1", 3), comment("c2", 9))
        val read = drafts.fetchDraftReview(base, head)
        assertEquals("ready", read.status)
        assertEquals("Looks fine overall.", read.summary)
        val (c1, c2) = read.comments
        assertTrue(c1.covered)
        assertNull(c1.note)
        assertEquals("p1", c1.provider)
        assertFalse(c2.covered)
        assertNotNull(c2.note)
        assertEquals(listOf("v3 changes"), read.walk.map { it.thinking })
        assertEquals(listOf("met"), read.requirements.map { it.verdict })
    }

    @Test
    fun `edits the draft - update, add, dismiss, summary, merge, clear`(): Unit = runBlocking {
        seedDraft(comment("c1", 3), comment("c2", 9))
        // The body is trimmed and the status is stored in lower case.
        val updated = drafts.updateDraftComment(DraftCommentUpdateRequest(base, head, "c1", "  Say why.  ", "APPROVED"))
        val c1 = updated.comments.single { it.id == "c1" }
        assertEquals("Say why.", c1.body)
        assertEquals("approved", c1.status)
        assertTrue(c1.edited)

        val added = drafts.addDraftComment(DraftCommentAddRequest(base, head, "src/Calc.kt", "base", 3, 2, "Old value was 3."))
        val new = added.comments.last()
        // A comment added by the reviewer starts out approved and keeps its base side and line
        // span 2-3.
        assertEquals(listOf("base", "3", "2", "reviewer", "approved"), listOf(new.side, "${new.line}", "${new.startLine}", new.origin, new.status))

        // fetchDraftForTarget dismisses a comment: it leaves the draft.
        val dismissed = drafts.fetchDraftForTarget(base, head, "c2")
        assertEquals(listOf("c1", new.id), dismissed.comments.map { it.id })

        val summary = drafts.updateDraftSummary(DraftSummaryRequest(base, head, "Ship it.", "APPROVE", 7))
        // The event is stored in lower case, next to the pull-request number.
        assertEquals(listOf("Ship it.", "approve", "7"), listOf(summary.summary, summary.event, "${summary.pullRequest}"))

        // clearDraftEntries merges tested notes (its third argument) and please-verify items.
        drafts.clearDraftEntries(base, head, "Ran the unit tests.", listOf("- Check overflow", "Check overflow"))
        // "- Check overflow" and "Check overflow" merge into one bullet, and each section is added
        // under its own heading after the summary.
        assertEquals(
            "Ship it.\n\n### Tested\nRan the unit tests.\n\n### Please verify\n- Check overflow",
            drafts.fetchDraftReview(base, head).summary,
        )

        // fetchDraftSnapshot clears the draft; a second clear finds none.
        val cleared = drafts.fetchDraftSnapshot(base, head)
        assertEquals(listOf("none", "0"), listOf(cleared.status, "${cleared.comments.size}"))
        fails("DRAFT_NONE", 404) { drafts.fetchDraftSnapshot(base, head) }
    }

    @Test
    fun `edits are checked and a summary or merge without a draft starts one`(): Unit = runBlocking {
        // Blank notes and an empty list change nothing, so no draft is created.
        drafts.clearDraftEntries(base, head, " ", emptyList())
        assertNull(store.findDraft(ws, range))
        drafts.clearDraftEntries(base, head, null, listOf("Check v3"))
        // With no draft yet, the merge creates one whose summary is only the please-verify
        // section.
        assertEquals("### Please verify\n- Check v3", store.findDraft(ws, range)?.summary)
        store.clearDraft(ws, range)
        // A summary saved with no draft starts one, with `comment` as its event.
        assertEquals("comment", drafts.updateDraftSummary(DraftSummaryRequest(base, head, "First words.")).event)

        seedDraft(comment("c1", 3))
        // Each refused edit has its own code. Those for a missing comment also carry 404, and none
        // of them changes the stored comment (checked last).
        fails("DRAFT_STATUS") { drafts.updateDraftComment(DraftCommentUpdateRequest(base, head, "c1", status = "done")) }
        fails("DRAFT_EMPTY") { drafts.updateDraftComment(DraftCommentUpdateRequest(base, head, "c1", body = "  ")) }
        fails("DRAFT_NOT_FOUND", 404) { drafts.updateDraftComment(DraftCommentUpdateRequest(base, head, "gone", status = "approved")) }
        fails("DRAFT_FILE") { drafts.addDraftComment(DraftCommentAddRequest(base, head, "src/Other.kt", null, 1, null, "x")) }
        fails("DRAFT_LINE") { drafts.addDraftComment(DraftCommentAddRequest(base, head, "src/Calc.kt", null, 12, null, "x")) }
        fails("DRAFT_EMPTY") { drafts.addDraftComment(DraftCommentAddRequest(base, head, "src/Calc.kt", null, 1, null, " ")) }
        fails("DRAFT_EVENT") { drafts.updateDraftSummary(DraftSummaryRequest(base, head, "s", "merge")) }
        assertEquals(listOf("Body of c1"), store.listDraftComments(ws, range).map { it.body })
    }

    @Test
    fun `history lists, shows, restores and deletes earlier drafts`(): Unit = runBlocking {
        seedDraft(comment("c1", 3), summary = "First draft.")
        // The pauses give each write its own timestamp, so the history order below is fixed.
        Thread.sleep(5)
        seedDraft(comment("c2", 4, "approved"), summary = "Second draft.")
        Thread.sleep(5)
        drafts.fetchDraftSnapshot(base, head)
        val history = drafts.fetchReviewHistory(base, head)
        // Newest first: clearing stored the second draft as `cleared`, and the second seed had
        // already stored the first as `replaced`. `approved` counts approved comments, so the
        // second draft, with c2 approved, counts 1.
        assertEquals(listOf("cleared", "replaced"), history.map { it.reason })
        assertEquals(listOf("Second draft.", "First draft."), history.map { it.summary })
        assertEquals(listOf(1, 0), history.map { it.approved })
        val (clearedEntry, replacedEntry) = history

        // Viewing an entry renders it and leaves the live draft alone.
        val shown = drafts.fetchDraftForRef(base, head, replacedEntry.id)
        assertEquals(listOf("history", "First draft.", "c1"), listOf(shown.status, shown.summary, shown.comments.single().id))
        assertEquals("none", drafts.fetchDraftReview(base, head).status)
        fails("HISTORY_NOT_FOUND", 404) { drafts.fetchDraftForRef(base, head, "nope") }

        // Restoring puts the entry back as the live draft, walk and requirements included.
        val restored = drafts.fetchDraftForBase(base, head, replacedEntry.id)
        assertEquals(listOf("ready", "First draft.", "c1"), listOf(restored.status, restored.summary, restored.comments.single().id))
        assertEquals(1, restored.walk.size)
        assertEquals(1, restored.requirements.size)
        fails("HISTORY_NOT_FOUND", 404) { drafts.fetchDraftForBase(base, head, "nope") }

        // The history-row call deletes that entry and lists the rest.
        val left = drafts.fetchHistoryForRef(base, head, clearedEntry.id)
        assertFalse(clearedEntry.id in left.map { it.id })
        assertTrue(replacedEntry.id in left.map { it.id })
        fails("HISTORY_NOT_FOUND", 404) { drafts.fetchHistoryForRef(base, head, clearedEntry.id) }
    }

    @Test
    fun `reviewed ranges leave out worktree and empty ranges and count live comments`(): Unit = runBlocking {
        seedDraft(comment("c1", 3, "approved"), comment("c2", 4), comment("c3", 5, "dismissed"))
        // Posting c1 counts it as posted for this range.
        store.markPosted(ws, range, "https://example.test/r/1", listOf("c1"))
        // The WORKTREE range and the empty head..head range are both left out, so only base..head
        // is listed.
        seedDraft(comment("w1", 3), rangeKey = "$base..WORKTREE")
        store.storeDraft(ws, "$head..$head", draft(""), emptyList())
        val ranges = drafts.fetchReviewedRanges()
        val only = ranges.single()
        // c3 is dismissed, so 2 of the 3 comments are counted as live.
        assertEquals(listOf(head, "2", "1", "true", "https://example.test/r/1"),
            listOf(only.head, "${only.comments}", "${only.posted}", "${only.summary}", only.postedUrl))
    }

    /**
     * Timestamps are 1000 plus the sequence number, so lines are ordered the same both ways.
     */
    private fun line(seq: Int, message: String) = DraftLogLine(seq, 1000L + seq, null, "info", message)

    @Test
    fun `review runs list, show, take a test result and delete`(): Unit = runBlocking {
        // r1 is complete with its state, model, counts and log. r2 gives only a start time, and
        // `other` belongs to the WORKTREE range.
        runs.saveRun(ReviewRun("r1", ws, range, 1_000, 2_000, "finished", "p1", "m1", 2, 3, 10, 20, listOf(line(1, "read"), line(2, "done"))))
        runs.saveRun(ReviewRun("r2", ws, range, 3_000, log = listOf(line(1, "started"))))
        runs.saveRun(ReviewRun("other", ws, "$base..WORKTREE", 4_000))

        val listed = drafts.fetchReviewRuns(base, head)
        // Newest first by start time: r2 at 3000, then r1 at 1000.
        assertEquals(listOf("r2", "r1"), listed.map { it.id })
        // A stored "running" run that no live draft owns is reported as interrupted.
        assertEquals(listOf("interrupted", "finished"), listed.map { it.state })
        // The list leaves logs out; only fetchReviewRun returns them.
        assertTrue(listed.all { it.log.isEmpty() })
        assertEquals(listOf("read", "done"), drafts.fetchReviewRun(base, head, "r1")!!.log.map { it.message })
        // `other` belongs to another range, so it is not found through this one.
        fails("RUN_NOT_FOUND", 404) { drafts.fetchReviewRun(base, head, "other") }

        // appendDraftLog stores its third argument as the test state of the range's newest run and
        // its lines as that run's test log.
        drafts.appendDraftLog(base, head, "passed", listOf(line(1, "3 tests passed")))
        val newest = drafts.fetchReviewRun(base, head, "r2")!!
        assertEquals("passed", newest.testState)
        assertEquals(listOf("3 tests passed"), newest.testLog.map { it.message })
        // Only the newest run gets the test result; r1 is untouched.
        assertNull(drafts.fetchReviewRun(base, head, "r1")!!.testState)

        // fetchRunsForRange deletes a run and returns the rest.
        assertEquals(listOf("r2"), drafts.fetchRunsForRange(base, head, "r1").map { it.id })
        fails("RUN_NOT_FOUND", 404) { drafts.fetchRunsForRange(base, head, "r1") }
    }

    @Test
    fun `the live run reads as running and is kept from deletion until stopped`(): Unit = runBlocking {
        // The gate holds every chat call, so the run stays live. finally completes it even if an
        // assertion fails, and the held call can return.
        val gate = CompletableDeferred<Unit>().also { hold = it }
        try {
            drafts.submitDraftReview(DraftReviewRequest(base, head))
            val live = withTimeout(10_000) {
                var listed = drafts.fetchReviewRuns(base, head)
                // The run record may appear only after submit returns, so the list is polled every
                // 20 ms.
                while (listed.isEmpty()) listed = drafts.fetchReviewRuns(base, head).also { delay(20) }
                listed.single()
            }
            assertEquals("running", live.state)
            // The live run cannot be deleted (409) until it has been stopped.
            fails("RUN_RUNNING", 409) { drafts.fetchRunsForRange(base, head, live.id) }
            drafts.fetchDraftStatus(base, head)
            assertEquals(emptyList(), drafts.fetchRunsForRange(base, head, live.id))
        } finally {
            gate.complete(Unit)
        }
    }

    /** The clone's origin is the stand-in's repository acme/widget, with pull #1 from feature (head) to main (base). */
    private fun startGitHub(): GitHubStandIn {
        // A bare repository on `main` acts as the remote, and routeClone sends clones of the
        // remote URL to this local path.
        val origin = tmp.resolve("origin.git")
        Git.init().setBare(true).setDirectory(origin.toFile()).setInitialBranch("main").call().close()
        val url = "https://github.com/acme/widget.git"
        repo.git.remoteAdd().setName("origin").setUri(URIish(url)).call()
        GitHubStandIn.routeClone(repo.git.repository, url, origin.toString())
        // Base is pushed as `main` and head as `feature`, matching the base and head branches of
        // pull #1.
        repo.git.push().setRemote("origin").setRefSpecs(RefSpec("$base:refs/heads/main"), RefSpec("$head:refs/heads/feature")).call()
        // Only alice has write access, and bob authored the pull. Setting `server` makes `env`
        // pass its address to the toolkit.
        return GitHubStandIn.start(
            Seed(
                users = listOf(SeedUser("alice", "tok-alice"), SeedUser("bob", "tok-bob")),
                repositories = listOf(SeedRepository("acme", "widget", git = origin.toString(), permissions = mapOf("alice" to "write"))),
                pulls = listOf(SeedPull("acme/widget", 1, "Change v3", "bob", "feature")),
            ),
        ).also { server = it }
    }

    @Test
    fun `posts the approved comments as a pull-request review with evidence files`(): Unit = runBlocking {
        val gitHub = startGitHub()
        try {
            // Posting acts as alice, who has write access.
            toolkit.core.loginWithToken("tok-alice")
            // The evidence file is only written to the work tree, not committed.
            repo.write("notes/qa.md", "Checked v3 by hand.\n")
            // Of the three comments, only `in` is inside the diff and approved. `out` is approved
            // but outside the diff, and `open` is not approved.
            seedDraft(comment("in", 3, "approved"), comment("out", 9, "approved"), comment("open", 4))
            val pull = gitHub.state.repo("acme", "widget")!!.pulls[1]!!

            // Without confirm the post is refused, and an event of `merge` is refused even when
            // confirmed.
            fails("POST_UNCONFIRMED") { drafts.postReview(PostReviewRequest(base, head, 1, "approve")) }
            fails("DRAFT_EVENT") { drafts.postReview(PostReviewRequest(base, head, 1, "merge", confirm = true)) }
            // A ticked file that is not there stops the post before anything is sent.
            fails("EVIDENCE_FILE") {
                drafts.postReview(PostReviewRequest(base, head, 1, "approve", true, evidence = PostReviewRequest.Evidence(listOf("notes/none.md"))))
            }
            assertTrue(pull.reviews.isEmpty())

            // The event is given in upper case and is still accepted, leading to an APPROVED
            // review.
            val posted = drafts.postReview(
                PostReviewRequest(base, head, 1, "APPROVE", true, evidence = PostReviewRequest.Evidence(listOf("notes/qa.md"), delta = true, scores = true)),
            )
            val review = pull.reviews.single()
            assertEquals("APPROVED", review.state)
            assertEquals(listOf(3), review.comments.map { it["line"] })
            assertTrue(review.body.startsWith("Looks fine overall."))
            assertTrue("`src/Calc.kt` line 9: Body of out" in review.body)
            // Evidence text from the health delta and the file scores of the range.
            assertTrue("### Findings\n0 fixed, 0 introduced" in review.body)
            assertTrue("| `src/Calc.kt` | 10.0 | 10.0 |" in review.body)
            assertEquals(listOf(1, 1), listOf(posted.inline, posted.outside))
            assertTrue(posted.url.endsWith("#pullrequestreview-${review.id}"))

            // The ticked file went to the evidence branch, under a folder named by the range, and is linked.
            val widget = gitHub.state.repo("acme", "widget")!!
            // The evidence branch is named by the pull number, and the file is stored under a
            // folder named by the range.
            val branch = assertNotNull(gitHub.state.branchSha(widget, EvidenceBranch.branchName(1)))
            val path = "$base..$head/notes/qa.md"
            assertTrue("- [notes/qa.md](https://github.com/acme/widget/blob/$branch/$path)" in review.body)
            // The file's contents are read back from the branch's commit tree to confirm that
            // exactly the work-tree text was uploaded.
            val tree = RevWalk(widget.git).use { it.parseCommit(ObjectId.fromString(branch)).tree }
            val blob = TreeWalk.forPath(widget.git, path, tree).use { it.getObjectId(0) }
            assertEquals("Checked v3 by hand.\n", String(widget.git.open(blob).bytes))
            val after = posted.draft
            assertEquals(listOf(posted.url, "approve", "1"), listOf(after.postedUrl, after.event, "${after.pullRequest}"))
            // Only the two approved comments are marked posted; `open` stays unposted.
            assertEquals(mapOf("in" to true, "out" to true, "open" to false), after.comments.associate { it.id to it.posted })
            // Posted comments are not sent again: with no summary there is nothing left to post.
            fails("POST_EMPTY") { drafts.postReview(PostReviewRequest(base, head, 1, "comment", true, includeSummary = false)) }
            assertEquals(1, pull.reviews.size)
        } finally {
            gitHub.close()
        }
    }
}
