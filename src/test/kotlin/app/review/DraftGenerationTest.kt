package app.review

import app.review.standin.GitReviewEngine
import app.review.standin.GitWorkspace
import app.review.standin.JGitOpener
import app.review.standin.StandInAiClient
import com.altatix.client.Json
import com.altatix.client.request.DraftReviewRequest
import com.altatix.client.response.DraftProgressResponse
import com.altatix.client.response.ReviewDraftResponse
import com.altatix.client.response.ReviewRequirement
import dev.langchain4j.data.message.AiMessage
import dev.langchain4j.model.chat.request.ChatRequest
import dev.langchain4j.model.chat.response.ChatResponse
import com.altatix.codereview.context.ChangedSymbol
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.takeWhile
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.withTimeoutOrNull
import java.nio.file.Files
import java.nio.file.Path
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue

class DraftGenerationTest : ToolkitTest() {

    /** The stand-in model; a test may hold its calls, switch it off or rewrite its review replies. */
    private class TestAi(private val inner: StandInAiClient = StandInAiClient()) : AiClient {
        /**
         * While set and not completed, every chat call suspends here; a test completes it to let
         * the model answer.
         */
        @Volatile var hold: CompletableDeferred<Unit>? = null
        /**
         * When true, settings report AI as disabled, and the draft is refused with the AI_OFF
         * code.
         */
        @Volatile var off = false
        /**
         * Applied only to replies of kind review-draft; other model calls pass through unchanged.
         */
        @Volatile var rewrite: ((String) -> String)? = null

        /**
         * Copies the inner settings with the first flag set to false, keeping provider, model,
         * thinking and light model as they are.
         */
        override fun settings(): AiClient.Settings =
            inner.settings().let { if (off) AiClient.Settings(false, it.provider, it.model, it.thinking, it.lightModel) else it }

        override fun chatModel(tier: String) = inner.chatModel(tier)

        override suspend fun chat(kind: String, request: ChatRequest): ChatResponse {
            hold?.await()
            val response = inner.chat(kind, request)
            // Returns the inner response untouched when no rewrite is set or the call is not a
            // review draft.
            val edit = rewrite?.takeIf { kind == "review-draft" } ?: return response
            // Rebuilds the response around the rewritten text, keeping the model name and token
            // usage so usage totals still count this call.
            return ChatResponse.builder().aiMessage(AiMessage.from(edit(response.aiMessage().text())))
                .modelName(response.modelName()).tokenUsage(response.tokenUsage()).build()
        }
    }

    private val model = TestAi()
    override val ai: AiClient get() = model
    private val drafts get() = toolkit.drafts

    private val calc = "package calc\n\nfun add(a: Int, b: Int) = a + b\n"

    /** A base commit and a head commit that adds `div` to src/Calc.kt (head lines 4-7), then [more]. */
    private fun change(more: String = ""): Pair<String, String> {
        // README.md is committed only in the base, so a later comment on it falls on a file that
        // did not change in the range.
        repo.write("src/Calc.kt", calc)
        repo.write("README.md", "# Calc\n")
        val base = repo.commit("base")
        repo.write("src/Calc.kt", calc + "\nfun div(a: Int, b: Int): Int {\n    return a / b\n}\n" + more)
        return base to repo.commit("div")
    }

    /** Starts a draft and collects its progress frames until the run ends; answers the frames and the saved draft. */
    private suspend fun draft(request: DraftReviewRequest): Pair<List<DraftProgressResponse?>, ReviewDraftResponse> {
        // The model waits for the first progress frame, so the watcher sees the run drafting.
        val watched = CompletableDeferred<Unit>().also { model.hold = it }
        // Submitting answers at once with drafting; the run goes on in the background and is
        // followed through watchDraftProgress.
        assertEquals("drafting", drafts.submitDraftReview(request).status)
        // Frames are collected until one has status ended, which takeWhile leaves out; if that
        // frame never comes, the 30-second timeout fails the test.
        val frames = withTimeout(30_000) {
            drafts.watchDraftProgress(request.base, request.head)
                .onEach { if (it?.status == "drafting") watched.complete(Unit) }
                .takeWhile { it?.status != "ended" }.toList()
        }
        // Read after the run has ended, so the saved draft is final.
        return frames to drafts.fetchDraftReview(request.base, request.head)!!
    }

    @Test
    fun `a draft review reads with the tools, anchors its comment on an added line, adds static findings and saves it`(): Unit = runBlocking {
        val (base, head) = change("\nval apiKey = \"sk-1234567890\"\n")
        val (frames, saved) = draft(DraftReviewRequest(base, head, strictness = "strict", personas = listOf("kotlin-savior")))

        assertEquals("drafting", frames.first()?.status)
        assertTrue(saved.events.any { it.kind == "read" && it.tool == "read_code" && it.path == "src/Calc.kt" })
        assertEquals("ready", saved.status)
        assertEquals("strict", saved.strictness)
        assertEquals(listOf("kotlin-savior"), saved.personas)
        val comment = saved.comments.single { it.origin == "diff" }
        assertEquals("src/Calc.kt" to "head", comment.file to comment.side)
        val finding = saved.comments.single { it != comment }
        assertEquals(listOf("src/Calc.kt", "9", "blocker", "analysis:patterns"), listOf(finding.file, "${finding.line}", finding.severity, finding.origin))
        assertTrue(comment.line in 4..7 && comment.covered, "line ${comment.line}")
        assertEquals("kotlin-savior", comment.persona)
        assertTrue("src/Calc.kt" in saved.summary, saved.summary)
        val step = saved.walk.single { it.file == "src/Calc.kt" }
        assertEquals(setOf(comment.id, finding.id), step.commentIds.toSet())
        // At least two model calls: one or more reading rounds and the drafting turn.
        assertTrue(saved.usage!!.calls >= 2)
    }

    @Test
    fun `an unreadable reply fails the run and a cut-off one is salvaged, both kept in logs`(): Unit = runBlocking {
        val (base, head) = change()
        // Any review-draft reply becomes plain prose, which the draft cannot read as a review, so
        // the run fails with the message below.
        model.rewrite = { "I would rather not answer in JSON." }
        val (_, failed) = draft(DraftReviewRequest(base, head))
        assertEquals("failed", failed.status)
        assertEquals("The model did not answer with a review. Try drafting again.", failed.message)

        model.rewrite = { """{"summary": "Cut short.", "verdict": "comment", "comments": [{"file": "src/Calc.kt", "line": "h6",""" +
            """ "body": "Fails when b is 0.", "severity": "question"}, {"file": "src/Calc.kt", "line": 5, "bo""" }
        val (_, salvaged) = draft(DraftReviewRequest(base, head))
        assertEquals("ready", salvaged.status)
        assertEquals("Cut short.", salvaged.summary)
        assertEquals(listOf(6 to "Fails when b is 0."), salvaged.comments.map { it.line to it.body })
        // The note counts the one comment lost to the cut.
        assertTrue(salvaged.dropped.single().startsWith("a reply was cut off or malformed; the 1 comments"), salvaged.dropped.toString())
        // Each unreadable or cut-off reply is written to its own file under data/logs, so the two
        // runs leave two files.
        val kept = Files.list(tmp.resolve("data/logs")).use { files -> files.map { Files.readString(it) }.toList() }
        assertEquals(2, kept.size)
        assertTrue(kept.any { it.startsWith("I would rather") } && kept.any { it.startsWith("{\"summary\": \"Cut short.") })
    }

    @Test
    fun `comments anchor only on changed files, lines they have and lines shown or read`(): Unit = runBlocking {
        val util = (1..20).joinToString("") { "val u$it = $it\n" }
        repo.write("src/Util.kt", util)
        val (base, _) = change()
        repo.write("src/Util.kt", util.replace("val u20 = 20", "val u20 = 21"))
        val head = repo.commit("util")
        // Builds one comment as the model's JSON would carry it; line may be a number or a
        // side-prefixed string such as h6 or b2.
        fun comment(file: String, line: Any, body: String, severity: String = "question", side: String = "head") =
            mapOf("file" to file, "side" to side, "line" to line, "body" to body, "severity" to severity)
        // Replaces each review reply with nine comments, one for each keep-or-drop case the
        // assertions below check.
        model.rewrite = {
            Json.write(mapOf("summary" to "Checked.", "verdict" to "request_changes", "comments" to listOf(
                comment("src/Calc.kt", "h6", "Zero divisor.", severity = "blocker"),
                comment("src/Calc.kt", 6, "Zero divisor."),
                comment("src/Calc.kt", "b2", "Blank line kept.", side = "base"),
                comment("README.md", 1, "Off the change."),
                comment("src/Calc.kt", 99, "Past the end."),
                comment("src/Util.kt", 1, "Never shown or read."),
                comment("src/Util.kt", 20, "Changed value."),
                comment("`src/Util.kt` (the changed value)", 20, "Named in back-ticks."),
                comment("src/Util.kt", 20, " "),
            )))
        }
        val (_, saved) = draft(DraftReviewRequest(base, head))
        // A blocker without evidence is asked as a question; the second, equal comment is a duplicate.
        assertEquals(listOf("src/Calc.kt:head:6:question", "src/Calc.kt:base:2:question", "src/Util.kt:head:20:question", "src/Util.kt:head:20:question"),
            saved.comments.map { "${it.file}:${it.side}:${it.line}:${it.severity}" })
        assertEquals(listOf("1 on files that did not change in this range: README.md", "1 on lines the file does not have",
            "1 on lines the model was not shown and did not read", "1 with no text", "1 duplicates"), saved.dropped)
        assertEquals("request_changes", saved.event)
    }

    @Test
    fun `a large change is reviewed in parts, a failed part noted and the rest summed up`(): Unit = runBlocking {
        // Only the head of change() is kept; it serves as the base, so the range holds just the
        // two big files.
        val base = change().second
        // 700 lines of about 50 characters each, so that each file is large enough to make the
        // change split into parts.
        val big = (1..700).joinToString("") { "val line$it = \"${"x".repeat(40)}\"\n" }
        repo.write("src/A.kt", big).write("src/B.kt", big)
        val head = repo.commit("big")
        // Only the part whose reply mentions src/B.kt is turned into unreadable text, so exactly
        // one part fails.
        model.rewrite = { reply -> if (reply.startsWith("{") && "src/B.kt" in reply) "no review" else reply }
        val saved = draft(DraftReviewRequest(base, head)).second
        assertTrue(saved.transcript.any { it.message == "Split into 2 parts, up to 3 written at once" })
        assertEquals("ready", saved.status)
        assertEquals(listOf("src/A.kt"), saved.comments.map { it.file })
        assertEquals(1, saved.failures)
        // The failed part is named by its number and the part count, followed by the failure
        // message.
        assertTrue(saved.dropped.any { it.startsWith("part 2 of 2 failed (The model did not answer with a review.") }, saved.dropped.toString())
        // The summary is written over both parts by one more model call, not taken from a part.
        assertTrue(saved.transcript.any { it.message == "Summing up the whole change" })
        assertTrue("src/A.kt" in saved.summary && saved.transcript.none { it.kind == "summary" && it.message == saved.summary }, saved.summary)
    }

    @Test
    fun `a review of some files replaces only their comments and walk steps`(): Unit = runBlocking {
        val util = (1..20).joinToString("") { "val u$it = $it\n" }
        repo.write("src/Util.kt", util)
        val (base, _) = change()
        repo.write("src/Util.kt", util.replace("val u20 = 20", "val u20 = 21"))
        val head = repo.commit("util")
        val requirement = ReviewRequirement("R1", "behaviour", "Divide", "b is 0", "crash", "an error", "div(1, 0)")
        // The model finds the requirement unmet, which turns its "comment" verdict into a request for changes.
        model.rewrite = { it.replace("\"unclear\"", "\"unmet\"") }
        // The review is first drafted over the whole range, with the requirement, so the scoped
        // draft has earlier comments and a summary to keep.
        val full = draft(DraftReviewRequest(base, head, requirements = listOf(requirement))).second
        model.rewrite = null
        assertEquals(listOf("src/Calc.kt"), full.comments.map { it.file })
        assertEquals(listOf("R1" to "unmet"), full.requirements.map { it.requirementId to it.verdict })
        assertEquals("request_changes", full.event)

        val scoped = draft(DraftReviewRequest(base, head, files = listOf("src/Util.kt"))).second
        assertEquals(listOf("src/Calc.kt" to 4, "src/Util.kt" to 20), scoped.comments.map { it.file to it.line }.sortedBy { it.first })
        assertEquals(setOf("src/Calc.kt", "src/Util.kt"), scoped.walk.map { it.file }.toSet())
        assertEquals(listOf(scoped.comments.single { it.file == "src/Util.kt" }.id), scoped.walk.single { it.file == "src/Util.kt" }.commentIds)
        // A scoped review carries over the full review's summary and requirement verdicts rather
        // than writing new ones.
        assertEquals(full.summary, scoped.summary)
        assertEquals(full.requirements, scoped.requirements)
    }

    @Test
    fun `fetchDraftStatus stops a running draft, which leaves the active drafts`(): Unit = runBlocking {
        val (base, head) = change()
        // Never completed until the end of the test, so the run stays in its first model call and
        // is still drafting when stopped.
        model.hold = CompletableDeferred()
        // The count before submitting, so the check below shows the new run raised it.
        val counts = drafts.watchDraftCount().first()
        drafts.submitDraftReview(DraftReviewRequest(base, head))
        val active = drafts.getActiveDrafts().single()
        assertEquals(Triple(base, head, "drafting"), Triple(active.base, active.head, active.state))
        assertTrue(drafts.watchDraftCount().first() > counts)

        // Stopping removes the run from the active drafts at once, and the progress stream then
        // reports none.
        drafts.fetchDraftStatus(base, head)
        assertEquals(emptyList(), drafts.getActiveDrafts())
        assertEquals("none", drafts.watchDraftProgress(base, head).first()?.status)
        // Releasing the held call must not bring the stopped run back: the draft stays without
        // comments.
        model.hold!!.complete(Unit)
        assertEquals(emptyList(), drafts.fetchDraftReview(base, head)!!.comments)
        // The run closes out as stopped with zero comments; stoppedRun waits for that state.
        assertEquals(0, stoppedRun(base, head).comments)
    }

    @Test
    fun `a draft is refused when AI is off or the range has no change`(): Unit = runBlocking {
        val (base, head) = change()
        model.off = true
        // Rejected before any run starts, which is why no active draft is left afterwards.
        assertEquals("AI_OFF", assertFailsWith<AiUnavailableException> { drafts.submitDraftReview(DraftReviewRequest(base, head)) }.code)
        model.off = false
        // A range from the head to itself has no changes, so the draft is refused with
        // DRAFT_NOTHING.
        assertEquals("DRAFT_NOTHING", assertFailsWith<ApiException> { drafts.submitDraftReview(DraftReviewRequest(head, head)) }.code)
        assertEquals(emptyList(), drafts.getActiveDrafts())
    }

    @Test
    fun `review options list strictness, personas for the range's files and the models`(): Unit = runBlocking {
        val (base, head) = change()
        val options = drafts.fetchReviewOptions(base, head)
        assertEquals(listOf("default", "strict"), options.strictness.map { it.id })
        val kotlin = options.personas.first()
        // kotlin-savior is listed first and covers one file of the range, the changed src/Calc.kt.
        assertEquals("kotlin-savior" to 1, kotlin.id to kotlin.files)
        assertEquals(listOf("stand-in" to listOf("stand-in-model", "stand-in-light")), options.models.map { it.provider to it.models })
        // With no range there are no files, so every persona counts zero.
        assertEquals(0, drafts.fetchReviewOptions(null, null).personas.sumOf { it.files })
    }

    /** The stopped run, kept as such once it has closed out. */
    private suspend fun stoppedRun(base: String, head: String) = withTimeout(5_000) {
        // Polls every 20 ms until the newest run reads stopped; the 5-second timeout fails the
        // test if it never does.
        while (drafts.fetchReviewRuns(base, head).firstOrNull()?.state != "stopped") delay(20)
        drafts.fetchReviewRuns(base, head).single()
    }

    /**
     * Runs [block] with [agent] as `review-agent`: CliReviewRunner looks on PATH, then in fixed folders
     * among which ~/bin, so the test's own home gets it.
     */
    private suspend fun <T> withCliAgent(agent: Path, block: suspend () -> T): T {
        val bin = Files.createDirectories(tmp.resolve("home/bin"))
        // Named review-agent and made executable, so a lookup by that name finds it.
        Files.copy(agent, bin.resolve("review-agent")).toFile().setExecutable(true)
        val home = System.getProperty("user.home")
        // The property is changed for the whole JVM; the finally block puts back the old value
        // even when block throws.
        System.setProperty("user.home", tmp.resolve("home").toString())
        try {
            return block()
        } finally {
            System.setProperty("user.home", home)
        }
    }

    @Test
    fun `with review-agent found, the draft runs through the CLI agent`(): Unit = runBlocking {
        val (base, head) = change()
        val (frames, saved) = withCliAgent(Path.of(CLI_AGENT)) { draft(DraftReviewRequest(base, head)) }
        assertEquals("ready", saved.status, saved.message)
        val comment = saved.comments.single()
        assertEquals("src/Calc.kt" to 4, comment.file to comment.line)
        assertTrue(comment.body.startsWith("Check this line of src/Calc.kt"), comment.body)
        assertEquals("drafting", frames.first()?.status)
        assertTrue(saved.events.any { it.kind == "read" && it.path == "src/Calc.kt" })
        assertEquals(listOf(4), saved.walk.filter { it.action == "comment" }.map { it.line })
        assertTrue(saved.usage!!.calls >= 1 && saved.usage!!.inputTokens > 0)
    }

    @Test
    fun `stopping a draft ends the CLI agent's process`(): Unit = runBlocking {
        val (base, head) = change()
        val pidFile = tmp.resolve("agent.pid")
        // The shell writes its own process id, then exec turns that same process into sleep, so
        // the recorded id is the process that stopping must end.
        val agent = Files.writeString(tmp.resolve("slow-agent"), "#!/bin/sh\necho $$ > '$pidFile'\nexec sleep 30\n")
        val pid = withCliAgent(agent) {
            drafts.submitDraftReview(DraftReviewRequest(base, head))
            // Stops only after the agent has started and recorded its id; stopping earlier could
            // leave no process to check.
            withTimeout(5_000) { while (!Files.exists(pidFile) || Files.readString(pidFile).isBlank()) delay(20) }
            drafts.fetchDraftStatus(base, head)
            Files.readString(pidFile).trim().toLong()
        }
        stoppedRun(base, head)
        // A process that has ended can make ProcessHandle.of return empty, which counts as not
        // alive here.
        assertEquals(false, ProcessHandle.of(pid).map { it.isAlive }.orElse(false))
    }

    @Test
    fun `the agent's tools answer from the folder, its history and the change`(): Unit = runBlocking {
        repo.write("src/Calc.kt", "package calc\n\n/** Sums and quotients. */\nclass Calc {\n    fun add(a: Int, b: Int) = a + b\n}\n")
        repo.write("test/CalcTest.kt", "class CalcTest {\n    fun sums() = Calc().add(1, 2)\n}\n")
        val base = repo.commit("calc")
        repo.write("src/Calc.kt", "package calc\n\n/** Sums and quotients. */\nclass Calc {\n    fun add(a: Int, b: Int) = a + b\n\n    fun div(a: Int, b: Int): Int {\n        check(b)\n        return a / b\n    }\n}\n")
        val head = repo.commit("div")
        // A syntax-tree analyzer of the caller's: here, the calls in a declaration's lines.
        val analyzer = object : AstAnalyzerProfile<List<String>> {
            // The tree is just the file's lines, or null when the file does not exist.
            override fun parse(path: String) = repo.root.resolve(path).takeIf(Files::exists)?.let(Files::readAllLines)
            // Skips to the line just after fun symbol(, takes the lines before the first one that
            // trims to }, and keeps every word followed by an opening parenthesis: for div,
            // check(b) and return a / b give just check.
            override fun reach(tree: List<String>, symbol: String) =
                tree.dropWhile { "fun $symbol(" !in it }.drop(1).takeWhile { it.trim() != "}" }
                    .flatMap { Regex("(\\w+)\\(").findAll(it).map { m -> m.groupValues[1] } }
        }
        val opener = JGitOpener()
        val workspace = GitWorkspace(repo.root)
        // Builds the tools straight from the toolkit's factory over the same repository, with the
        // analyzer above, and keys them by name so a test can call one directly.
        val tools = ReviewToolkit.createTools(workspace, GitReviewEngine(repo.root), opener, { analyzer },
            DiagramLoader(opener, { repo.root }, { workspace.loadTree().files }, GitScopeFinder()))
            .associateBy { it.name }
        // Arguments become a JSON object, and each call shares the invocation id 1; only the reply
        // text is compared.
        suspend fun run(tool: String, vararg args: Pair<String, Any>) =
            tools.getValue(tool).execute(Json.mapper.valueToTree(mapOf(*args)), ToolInvocation("1", tool)).text

        assertEquals("src/Calc.kt:9: return a / b", run("search_code", "query" to "a / b"))
        assertEquals("src/Calc.kt:7: fun div — fun div(a: Int, b: Int): Int {", run("find_symbol", "symbol" to "Calc.div"))
        assertEquals("src/Calc.kt (12 lines)\n4: class Calc\n    5: fun add\n    7: fun div", run("outline_file", "path" to "src/Calc.kt"))
        // Lines come back numbered with the range and file length, and then how to read on.
        assertEquals("src/Calc.kt 8-9 of 12\n8|         check(b)\n9|         return a / b\n(3 more lines; ask from start_line=10)",
            run("read_code", "path" to "src/Calc.kt", "start_line" to 8, "end_line" to 9))
        assertEquals("test/CalcTest.kt:2: fun sums() = Calc().add(1, 2)", run("find_references", "symbol" to "add"))
        assertEquals("src/Calc.kt:7 fun div calls: check", run("find_references", "symbol" to "div", "direction" to "callees"))
        assertTrue(run("describe_class", "symbol" to "Calc").startsWith("src/Calc.kt:4\n/** Sums and quotients. */\nclass Calc {\n  5: fun add"))
        val change = run("read_change", "path" to "src/Calc.kt", "base" to base, "head" to head)
        assertTrue(change.startsWith("src/Calc.kt: 1 hunks") && "check(b)" in change, change)
        assertEquals("named after Calc: test/CalcTest.kt", run("find_tests", "symbol" to "Calc"))
        val history = run("git_history", "path" to "src/Calc.kt", "start_line" to 8, "end_line" to 8)
        assertTrue(history.startsWith("src/Calc.kt: the last 2 commits\n- ${head.take(8)} ") && "  8| ${head.take(8)} div | check(b)" in history, history)
        // describe_impact answers from the analyzer's reach, so div reaches only check.
        assertEquals("div in src/Calc.kt reaches:\n- check", run("describe_impact", "path" to "src/Calc.kt", "symbol" to "div"))
    }

    @Test
    fun `the change context's timeout stops a call-graph lookup that blocks`(): Unit = runBlocking {
        // An index whose references call blocks for 2 seconds before throwing; the other members
        // answer empty.
        val blocking = object : CodeIndex {
            override val path: Path? = repo.root
            override fun isIndexed(path: String) = true
            override fun symbols(path: String) = emptyList<CodeIndex.Symbol>()
            override fun fileContent(path: String) = ByteArray(0)
            override fun flowGraph(language: String, text: String) = CodeIndex.FlowGraph(emptyList())
            override fun references(id: String): CodeIndex.References {
                Thread.sleep(2_000)
                error("not reached")
            }
        }
        // Four callable symbols, so the context would ask for references four times, 8 seconds if
        // each call waited its full time.
        val symbols = (1..4).map { ChangedSymbol("f$it", "", "function", "src/Calc.kt", it, it, callable = true, indexId = "f$it") }
        val started = System.nanoTime()
        // runInterruptible interrupts the blocked thread when the 100 ms timeout cancels it, which
        // cuts the first sleep short.
        withTimeoutOrNull(100) { runInterruptible(Dispatchers.IO) { CallGraphContext(blocking).buildContext(emptyList(), symbols) } }
        // Well under the 2 seconds a single references call would block, so passing means the
        // lookup was interrupted rather than left to finish.
        assertTrue(System.nanoTime() - started < 1_500_000_000L)
    }

    /**
     * A relative path, resolved against the folder the tests run in.
     */
    private companion object {
        /** The stand-in CLI agent, from the project folder the tests run in. */
        const val CLI_AGENT = "stubs/app/review/standin/cli/review-agent"
    }
}
