package app.review

import com.altatix.client.request.GoalRequest
import com.altatix.client.response.AboveBaselineResponse
import com.altatix.client.response.DefinedInResponse
import com.altatix.client.response.ScanProgressResponse
import com.altatix.client.response.LineEditResponse
import com.altatix.client.response.QaCaseResponse
import com.altatix.codereview.analysis.delta.RunComparison
import com.altatix.codereview.analysis.delta.RunMark
import com.altatix.codereview.diff.Hunk
import com.altatix.codereview.store.RunSnapshot
import com.altatix.linter.metric.Metric
import com.altatix.linter.project.ProjectLinter
import com.altatix.sourceparser.Language
import com.altatix.sqlite.SqliteDatabase
import kotlinx.coroutines.runBlocking
import org.eclipse.jgit.lib.PersonIdent
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNotEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue

/** Static analysis (`analysis`) and review health (`reviewHealth`) jobs over a small Kotlin/Python repository. */
class HealthJobsTest : ToolkitTest() {

    private val analysis get() = toolkit.analysis
    private val health get() = toolkit.reviewHealth

    /** 100 lines: one 98-line function with 7 parameters, nesting 5, then a TODO (96), a println (97), a secret (98). */
    private val bigKt = buildString {
        append("package demo\n\nfun big(a: Int, b: Int, c: Int, d: Int, e: Int, f: Int, g: Int): Int {\n    var x = 0\n")
        append("    if (a > 0) {\n        if (b > 0) {\n            if (c > 0) {\n                if (d > 0) {\n")
        append("                    if (e > 0 && f > 0 && g > 0) {\n                        x += 1\n")
        append("                    }\n                }\n            }\n        }\n    }\n")
        repeat(80) { append("    x += $it\n") }
        append("    // TODO remove this\n    println(\"debug \$x\")\n    val password = \"hunter2secret\"\n    return x\n}\n")
    }

    private lateinit var base: String
    private lateinit var head: String

    /** Base: Small.kt with a TODO. Head: that TODO fixed, Big.kt added. */
    private fun change() {
        repo.write("src/Small.kt", "package demo\n\nfun small() = 1 // TODO tidy\n")
        repo.write("app.py", "def f():\n    return 1\n")
        base = repo.commit("base")
        repo.write("src/Small.kt", "package demo\n\nfun small() = 1\n")
        repo.write("src/Big.kt", bigKt)
        head = repo.commit("head")
    }

    private fun apiError(block: suspend () -> Unit): ApiException =
        assertFailsWith<ApiException> { runBlocking { block() } }

    /** Starts a Scan and polls it until it leaves "running" (a few hundred ms on this repository). */
    private fun scan(): ScanProgressResponse {
        assertEquals("running", health.getScanProgress().state)
        repeat(200) {
            val p = health.getScanProgressSnapshot()
            if (p.state != "running") return p
            Thread.sleep(10)
        }
        error("scan did not finish")
    }

    private val realRoot get() = repo.root.toRealPath().toString()

    // ── Static analysis (StaticAnalysisClient) ─────────────────────────

    @Test
    fun `analysis of a change lists the head findings on changed lines`(): Unit = runBlocking {
        change()
        val report = analysis.fetchStaticAnalysis(base, head)
        assertEquals("head", report.side)
        assertEquals(
            listOf("todo" to 96, "debug-print" to 97, "hardcoded-secret" to 98),
            report.findings.map { it.rule to it.line },
        )
        assertEquals(setOf("src/Big.kt"), report.findings.map { it.file }.toSet())
        assertEquals("blocker", report.findings.last().severity)
        assertTrue(report.failed.isEmpty())
    }

    @Test
    fun `baseline analysis covers the base side of the change`(): Unit = runBlocking {
        change()
        val report = analysis.fetchBaselineAnalysis(base, head)
        assertEquals("base", report.side)
        assertEquals(listOf(Triple("src/Small.kt", "todo", 3)), report.findings.map { Triple(it.file, it.rule, it.line) })
    }

    @Test
    fun `health delta counts fixed and introduced findings per file`(): Unit = runBlocking {
        change()
        val delta = analysis.fetchHealthDelta(base, head)
        assertEquals(1, delta.fixed)
        assertEquals(3, delta.introduced)
        val byFile = delta.files.associateBy { it.file }
        assertEquals("added", byFile.getValue("src/Big.kt").status)
        assertEquals(listOf("todo"), byFile.getValue("src/Small.kt").fixed.map { it.rule })
    }

    @Test
    fun `a finding moved or edited in place is still there, not fixed and introduced`(): Unit = runBlocking {
        repo.write("A.kt", "package demo\n\nfun a() {\n    println(1)\n}\n\nfun b() {\n    println(\"b\")\n}\n")
        val first = repo.commit("first")
        repo.write("A.kt", "package demo\n\nimport x.y\n\nfun a() {\n    println(2)\n}\n\nfun b() {\n    println(\"b\")\n}\n")
        val file = analysis.fetchHealthDelta(first, repo.commit("second")).files.single()
        assertEquals(0 to 0, file.fixed.size to file.introduced.size)
        // println(2) replaced println(1) inside the edit; println("b") only moved down.
        assertEquals(listOf(6), file.stillThere.map { it.line })
        assertEquals(1, file.elsewhere)
    }

    // ── Scores of a change (ReviewHealth) ──────────────────────────────

    @Test
    fun `file scores charge structure and findings from the score points`(): Unit = runBlocking {
        change()
        val scores = health.fetchFileScores(base, head).associateBy { it.file }
        val big = scores.getValue("src/Big.kt")
        assertNull(big.before)
        // 10 - structure (1 + 0.25 + 1) - findings (0.25 + 0.25 + 3) = 4.25, one decimal.
        assertEquals(4.3, big.after)
        assertEquals(
            mapOf("long-function" to 1.0, "long-parameter-list" to 0.25, "deep-nesting" to 1.0,
                "patterns/todo" to 0.25, "patterns/debug-print" to 0.25, "patterns/hardcoded-secret" to 3.0),
            big.charges.associate { it.rule to it.points },
        )
        assertEquals(101, big.lines)
        val small = scores.getValue("src/Small.kt")
        assertEquals(9.8 to 10.0, small.before to small.after)
        assertEquals(listOf("fixed"), small.charges.map { it.state })
    }

    @Test
    fun `change score and rules version of a change`(): Unit = runBlocking {
        change()
        val score = health.fetchChangeScore(base, head)
        assertEquals(1 to 3, score.fixed to score.introduced)
        assertEquals(2, score.files)
        // 10 - 10 * (5 * blockers + others) / lines: base 1 nit in 4 lines; head 1 blocker and 5 others in 105.
        assertEquals(7.5 to 9.05, score.before to score.after)
        val rules = health.fetchRulesVersion(base, head).rulesStamp
        assertEquals(rules, score.rules)
        assertEquals(64, rules.length)
    }

    @Test
    fun `a detekt config in the folder sets the limits and changes the rules version`(): Unit = runBlocking {
        change()
        val before = health.fetchRulesVersion(base, head).rulesStamp
        repo.write("detekt.yml", "complexity:\n  LongMethod:\n    active: true\n    threshold: 120\n  NestedBlockDepth:\n    threshold: 3\n")
        val big = health.fetchFileScores(base, head).single { it.file == "src/Big.kt" }
        val charges = big.charges.filter { it.family == "structure" }.associateBy { it.rule }
        assertTrue("long-function" !in charges, "$charges")
        assertEquals(DefinedInResponse("detekt.yml", 6), charges.getValue("deep-nesting").definedIn)
        assertNotEquals(before, health.fetchRulesVersion(base, head).rulesStamp)
    }

    @Test
    fun `two detekt configs each give their own limits, the first linter's in force`() {
        repo.write("detekt.yml", "complexity:\n  NestedBlockDepth:\n    threshold: 3\n")
        repo.write("config/detekt.yml", "complexity:\n  NestedBlockDepth:\n    threshold: 7\n")
        val two = listOf("detekt.yml", "config/detekt.yml").map { ProjectLinter(ProjectLinter.Kind.DETEKT, ProjectLinter.State.READY, it) }
        val settings = LintSnapshotFactory(linterProvider = { two }).buildSnapshot(AnalysisRequest(emptyList(), repo.root), emptyList())
        assertEquals(3, settings.thresholdFor(Metric.NESTING_DEPTH, Language.KOTLIN)?.max)
    }

    @Test
    fun `points of one family are capped`(): Unit = runBlocking {
        repo.write("keys.py", "x = 1\n")
        val first = repo.commit("first")
        repo.write("keys.py", (1..4).joinToString("") { "key$it = dict(api_key='AKIAABCDEFGHIJKLMNOP$it')\n" })
        val second = repo.commit("secrets")
        val file = health.fetchFileScores(first, second).single()
        assertEquals(4, file.charges.count { it.rule == "patterns/hardcoded-secret" })
        // 4 blockers are 12 points, capped at 5.
        assertEquals(5.0, file.after)
    }

    @Test
    fun `score lookups refuse a base that is no commit`() {
        change()
        assertEquals("RANGE_INVALID", apiError { health.fetchChangeScore("nope", head) }.code)
    }

    // ── Shares ─────────────────────────────────────────────────────────

    @Test
    fun `a share names the GitHub repository, the head commit and its scores`(): Unit = runBlocking {
        change()
        repo.git.repository.config.apply { setString("remote", "origin", "url", "https://github.com/acme/shop.git"); save() }
        val share = health.createShare(base, head, 7, "debt")
        assertEquals("acme/shop" to head, share.repository to share.commit)
        assertEquals(health.fetchRulesVersion(base, head).rulesStamp, share.rules)
        // Head scores weighted by lines (lines() counts the trailing empty entry): (4.3 * 101 + 10 * 4) / 105.
        assertEquals((4.3 * 101 + 10.0 * 4) / 105, share.average, 1e-9)
        assertEquals(1 to 3, share.fixed to share.introduced)
        assertEquals(7 to "debt", share.pullRequest to share.verdict)

        assertEquals("SHARE_VERDICT", apiError { health.createShare(base, head, null, "Better") }.code)
        assertEquals("SHARE_NOT_COMMITTED", apiError { health.createShare(base, "WORKTREE", null, null) }.code)
        assertEquals("SHARE_NO_SCAN", apiError { health.createShare("", "", null, null) }.code)
    }

    // ── Scan, trend, streak, baseline, leaderboard ─────────────────────

    @Test
    fun `a scan scores the whole folder and shares from the latest scan`(): Unit = runBlocking {
        change()
        repo.git.repository.config.apply { setString("remote", "origin", "url", "git@github.com:acme/shop.git"); save() }
        assertEquals("none", health.getScanProgressSnapshot().state)
        assertEquals(ScanProgressResponse("done", 3, 3), scan())
        // The summary cancels a running scan only; a finished one stays done.
        assertEquals("done", health.getScanProgressSummary().state)
        val share = health.createShare("", "", null, null)
        assertEquals("acme/shop" to head, share.repository to share.commit)
        assertEquals(0 to 0, share.fixed to share.introduced)
    }

    @Test
    fun `the scan summary cancels a running scan, which saves nothing`(): Unit = runBlocking {
        change()
        assertEquals("running", health.getScanProgress().state)
        assertEquals("cancelled", health.getScanProgressSummary().state)
        Thread.sleep(200)
        assertEquals("cancelled", health.getScanProgressSnapshot().state)
        assertEquals(emptyList(), health.fetchScoreTrend().points)
        assertEquals(0, health.fetchStreak()!!.scans)
    }

    @Test
    fun `trend, streak and leaderboard follow consecutive scans`(): Unit = runBlocking {
        change()
        scan()
        // Another author fixes the TODO and the debug print of Big.kt.
        repo.write("src/Big.kt", bigKt.replace("    // TODO remove this\n", "\n").replace("    println(\"debug \$x\")\n", "\n"))
        repo.git.add().addFilepattern(".").call()
        val fixer = PersonIdent("Fixer", "fixer@example.com")
        val fix = repo.git.commit().setMessage("fix").setAuthor(fixer).setCommitter(fixer).call().name
        scan()

        val trend = health.fetchScoreTrend()
        assertEquals(listOf(head, fix), trend.points.map { it.commit })
        assertTrue(trend.points[1].weightedAverage > trend.points[0].weightedAverage, "$trend")
        assertEquals(0, trend.standing!!.overCount)
        assertEquals(fix, trend.anchor!!.commit)

        val streak = health.fetchStreak()!!
        assertEquals(2 to 2, streak.length to streak.scans)

        val board = health.fetchLeaderboard().single()
        assertEquals("Fixer" to 1, board.author to board.commits)
        assertEquals(2.0, board.netFixed)
    }

    @Test
    fun `baseline after a change counts what it lowers and what goes over`(): Unit = runBlocking {
        change()
        val unscanned = health.fetchBaselineAfter(base, head)
        assertEquals(false to true, unscanned.scanned to unscanned.newSegment)
        scan()
        repo.write("src/Big.kt", bigKt.replace("    // TODO remove this\n", "\n"))
        repo.write("src/Small.kt", "package demo\n\nfun small() = println(1)\n")
        val next = repo.commit("next")
        val after = health.fetchBaselineAfter(head, next)
        assertEquals(true to false, after.scanned to after.newSegment)
        assertEquals(health.fetchRulesVersion(head, next).rulesStamp, after.rulesStamp)
        assertEquals(1, after.lowered)
        assertEquals(listOf(AboveBaselineResponse("src/Small.kt", "patterns/debug-print", 0, 1)), after.over)
    }

    // ── Noise rates ────────────────────────────────────────────────────

    private val verdicts by lazy { VerdictStore(SqliteDatabase.open(tmp.resolve("data/codereview.db"), ReviewDatabase.schema)) }

    /** Seeds triage verdicts for the open folder into the toolkit's database: the first [notReal] are noise. */
    private fun seedVerdicts(rule: String, judged: Int, notReal: Int) =
        repeat(judged) { verdicts.recordNoise("$rule#$it", realRoot, rule, it >= notReal, 1L) }

    @Test
    fun `triage verdicts of the static analysis become noise rates`(): Unit = runBlocking {
        change()
        analysis.fetchStaticAnalysis(base, head)
        val rates = health.fetchNoiseRates()
        assertEquals(listOf("patterns/debug-print", "patterns/hardcoded-secret", "patterns/todo"), rates.map { it.key })
        assertTrue(rates.all { it.judged == 1 && it.rate == null && it.state == "ok" }, "$rates")
    }

    @Test
    fun `a finding triage judges not real is hidden and not charged`(): Unit = runBlocking {
        change()
        repo.write("test/BigTest.kt", "package demo\n\nval password = \"fixture-pass\"\n")
        val next = repo.commit("test")
        val report = analysis.fetchStaticAnalysis(head, next)
        assertEquals(emptyList(), report.findings)
        assertEquals(1, report.notReal)
        val file = health.fetchFileScores(head, next).single()
        assertEquals(false, file.charges.single().charged)
        assertEquals(10.0, file.after)
        assertEquals(1, health.fetchNoiseRates().single().notReal)
    }

    @Test
    fun `noisy rules are set apart by their rate`(): Unit = runBlocking {
        change()
        val rules = health.fetchRulesVersion(base, head).rulesStamp
        seedVerdicts("patterns/todo", judged = 10, notReal = 3)        // 30%: not charged
        seedVerdicts("patterns/empty-catch", judged = 16, notReal = 4) // 25% exactly: probation
        seedVerdicts("patterns/debug-print", judged = 10, notReal = 1) // 10%: probation
        seedVerdicts("patterns/hardcoded-secret", judged = 9, notReal = 9) // under 10 judged: no rate
        assertEquals(
            listOf(Triple("patterns/debug-print", 0.1, "probation"), Triple("patterns/empty-catch", 0.25, "probation"),
                Triple("patterns/hardcoded-secret", null, "ok"),
                Triple("patterns/todo", 0.3, "not_charged")),
            health.fetchNoiseRates().map { Triple(it.key, it.rate, it.state) },
        )
        val report = analysis.fetchStaticAnalysis(base, head)
        assertEquals(listOf("debug-print", "hardcoded-secret"), report.findings.map { it.rule })
        assertEquals(1, report.quieted)
        val todo = health.fetchFileScores(base, head).single { it.file == "src/Big.kt" }.charges.single { it.rule == "patterns/todo" }
        assertEquals(false, todo.charged)
        // A rule that stops being charged changes the rules version.
        assertNotEquals(rules, health.fetchRulesVersion(base, head).rulesStamp)
    }

    // ── Run delta ──────────────────────────────────────────────────────

    @Test
    fun `a run's case stays when lines inserted above shift its whole hunk`() {
        val inserted = ChangedFile("a.kt", "modified", List(20) { "" }, List(23) { "" },
            listOf(Hunk(1, 0, 1, 3, listOf(LineEditResponse(1, 0, 1, 3)))), null)
        val before = RunSnapshot("r1", "w", "x..y", "y", 0L, emptyList(), listOf(QaCaseResponse("c1", "Case", listOf("a.kt@10-12"))), emptyList())
        val now = RunComparison.Current(cases = listOf(QaCaseResponse("c1", "Case", listOf("a.kt@13-15"))))
        assertEquals(RunMark.STILL_THERE.id, RunComparison.compare(before, now, mapOf("a.kt" to inserted)).cases["c1"])
    }

    // ── Goals and calibration ──────────────────────────────────────────

    @Test
    fun `goals are saved, listed and checked once due`(): Unit = runBlocking {
        change()
        assertEquals(emptyList(), health.fetchGoals())
        health.queryGoals(GoalRequest(target = 0.0))
        val goals = health.queryGoals(GoalRequest(file = "src/Big.kt", target = 8.0, dueAt = 1L))!!
        // Big.kt scores 4.3 once its goal is due, under the target.
        assertEquals(
            setOf(Triple(null, 0.0, "open"), Triple("src/Big.kt", 8.0, "missed")),
            goals.map { Triple(it.file, it.target, it.status) }.toSet(),
        )
        assertEquals(goals.toSet(), health.fetchGoals()!!.toSet())
        assertEquals("GOAL_TARGET", apiError { health.queryGoals(GoalRequest(target = 10.5)) }.code)
        assertEquals("GOAL_TARGET", apiError { health.queryGoals(GoalRequest(target = -1.0)) }.code)
    }

    @Test
    fun `calibration note says the score is unchecked when no note ships`(): Unit = runBlocking {
        val note = health.fetchCalibration()!!
        assertEquals(false, note.checked)
        assertNull(note.rho)
    }
}
