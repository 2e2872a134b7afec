/*
 * Exercises the toolkit's rule features against a scratch repository: team rules are saved,
 * edited, capped and deleted; linter configs are found, turned into a profile proposal and applied
 * as a profile that goes stale; custom regex rules are drafted, saved to the repository's rules
 * file and checked. A second class builds the AI client as unavailable and checks that the
 * model-backed jobs fail with AI_OFF. A third wraps the AI client to capture the prompts it is
 * sent. It then checks which team rules reach a draft review prompt and how the profile and custom
 * rules change static-analysis findings. Each test writes its own files before calling the
 * clients.
 */
package app.review

import app.review.standin.StandInAiClient
import com.altatix.client.request.CustomRuleDraftRequest
import com.altatix.client.request.CustomRuleRequest
import com.altatix.client.request.ReviewRuleRequest
import com.altatix.client.request.RuleProfileRequest
import kotlinx.coroutines.runBlocking
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue

class RuleJobsTest : ToolkitTest() {

    /**
     * Getters, so each access reads the rules and profile clients of the toolkit as it is at that
     * moment rather than caching one.
     */
    private val rules get() = toolkit.rules
    private val profiles get() = toolkit.ruleProfiles

    /** A folder with two linter configs, notes, a config the scan must skip, and source files. */
    private fun writeSetup(): String {
        repo.write(".eslintrc.json", "{\n  \"rules\": {\n    \"todo\": \"off\"\n  }\n}\n")
        repo.write("config/detekt.yml", "style:\n  MaxLineLength:\n    active: true\n")
        repo.write("AGENTS.md", "# Notes\n\n- Keep every handler under `src/api/` free of blocking calls.\n")
        // A config under node_modules, which the repo overview must not list.
        repo.write("node_modules/lib/.eslintrc.json", "{}\n")
        repo.write("src/App.kt", "fun main() {\n    println(\"hi\")\n}\n")
        repo.write("src/Util.kt", "fun log(s: String) = println(s)\nfun quiet() = Unit\n")
        // Out of scope for a rule with tests = false, so the draft test expects no match here.
        repo.write("test/AppTest.kt", "fun t() = println(\"test\")\n")
        // Excluded by extension from the .kt rules.
        repo.write("web/app.js", "console.log('x')\n")
        // A top-level file, which the draft must still match.
        repo.write("Main.kt", "fun m() = println(0)\n")
        return repo.commit("setup")
    }

    /**
     * Runs the suspend block to completion and returns the thrown ApiException, so the caller can
     * check its code and status; any other outcome fails the test.
     */
    private fun apiError(block: suspend () -> Unit): ApiException =
        assertFailsWith<ApiException> { runBlocking { block() } }

    /**
     * A valid custom rule: the pattern matches the match example "println(x)" and not the pass
     * example "logger.info(x)". With no id, the saved id comes from the title ("no-println").
     */
    private fun printRule(id: String? = null, pattern: String = "\\bprintln\\(") = CustomRuleRequest(
        id = id, title = "No println", severity = "Concern", message = "Use the logger.",
        pattern = pattern, extensions = listOf(".kt"), tests = false,
        match = listOf("println(x)"), pass = listOf("logger.info(x)"), sentence = "Do not print.",
    )

    // ── Team rules (RuleClient) ─────────────────────────────────────────

    @Test
    fun `team rules are saved, listed and deleted by id`(): Unit = runBlocking {
        writeSetup()
        // The blank title falls back to the first line of the trimmed text. Paths are trimmed,
        // blanks are dropped and a repeat is dropped, keeping first-seen order.
        val saved = rules.saveRules(
            ReviewRuleRequest(title = " ", text = "  Avoid blocking calls\nin handlers, always.  ",
                paths = listOf(" src/** ", "", "src/**", "docs/*.md")),
        )
        val rule = saved.single()
        assertEquals("Avoid blocking calls", rule.title)
        assertEquals("Avoid blocking calls\nin handlers, always.", rule.text)
        assertEquals(listOf("src/**", "docs/*.md"), rule.paths)
        // A new rule gets an 8-character generated id.
        assertEquals(8, rule.id.length)

        // Saving with an existing id replaces that rule, and the whole list comes back.
        val edited = rules.saveRules(ReviewRuleRequest(id = rule.id, title = "Handlers", text = "No blocking", enabled = false))
        assertEquals(listOf("Handlers" to false), edited.map { it.title to it.enabled })
        assertEquals(edited, rules.fetchRules())

        // fetchRulesFor deletes; an unknown id deletes nothing and still returns the list.
        assertEquals(edited, rules.fetchRulesFor("nope"))
        // Deleting the real id leaves nothing.
        assertEquals(emptyList(), rules.fetchRulesFor(rule.id))
        assertEquals(emptyList(), rules.fetchRules())
    }

    @Test
    fun `team rule limits and errors`(): Unit = runBlocking {
        writeSetup()
        // Text that is only spaces is empty once trimmed.
        assertEquals("RULE_EMPTY", apiError { rules.saveRules(ReviewRuleRequest(title = "t", text = "   ")) }.code)
        // 1501 characters is one over the limit.
        assertEquals("RULE_LONG", apiError { rules.saveRules(ReviewRuleRequest(title = "t", text = "x".repeat(1501))) }.code)
        // 1500 characters after trimming is still allowed.
        rules.saveRules(ReviewRuleRequest(title = "t", text = "  " + "x".repeat(1500) + "  "))
        // An id that matches no saved rule is refused with a 404 rather than creating a rule.
        val unknown = apiError { rules.saveRules(ReviewRuleRequest(id = "abc", title = "t", text = "x")) }
        assertEquals("RULE_UNKNOWN" to 404, unknown.code to unknown.status)
        // These 49 rules plus the 1500-character rule above make 50. Each sends 20 paths, and the
        // list below shows only 12 are kept.
        repeat(49) { rules.saveRules(ReviewRuleRequest(title = "r$it", text = "rule $it", paths = (1..20).map { n -> "p$n/**" })) }
        val all = rules.fetchRules()
        assertEquals(50, all.size)
        assertEquals(12, all.last().paths.size)
        // A 51st new rule is refused.
        assertEquals("RULE_LIMIT", apiError { rules.saveRules(ReviewRuleRequest(title = "51", text = "one more")) }.code)
        // Editing at the limit still works.
        assertEquals("edited", rules.saveRules(ReviewRuleRequest(id = all[3].id, title = "edited", text = "x"))[3].title)
    }

    // ── Repo rules overview and rule profiles (RuleProfileClient) ───────

    @Test
    fun `repo rules overview lists the linter configs found`(): Unit = runBlocking {
        writeSetup()
        // Expected in path order: ".eslintrc.json", "AGENTS.md", "config/detekt.yml". The
        // node_modules copy is skipped, and nothing has been applied or saved yet.
        val overview = profiles.fetchRepoRules()
        assertEquals(
            listOf(".eslintrc.json" to "ESLint", "AGENTS.md" to "Project notes", "config/detekt.yml" to "detekt"),
            overview.linters.map { it.path to it.tool },
        )
        assertNull(overview.profile)
        assertEquals(emptyList(), overview.customRules)
    }

    @Test
    fun `profile proposal cites the config lines through the model`(): Unit = runBlocking {
        writeSetup()
        val proposal = profiles.fetchRuleProfileProposal()
        assertEquals(listOf("ESLint", "detekt"), proposal.linters.take(2))
        val todo = proposal.rules.single { it.rule == "patterns/todo" }
        assertEquals(Triple("off", ".eslintrc.json", 3), Triple(todo.action, todo.file, todo.line))
        assertEquals("nit", todo.defaultSeverity)
        val convention = proposal.conventions.single()
        assertEquals("AGENTS.md" to 3, convention.file to convention.line)
        assertEquals("stand-in-light", proposal.model)
    }

    @Test
    fun `profile proposal needs a setup to read`() {
        // Only a source file, with no linter config or notes, so there is nothing for the proposal
        // to read.
        repo.write("src/App.kt", "fun main() = Unit\n").commit("bare")
        assertEquals("NO_LINTER_SETUP", apiError { profiles.fetchRuleProfileProposal() }.code)
    }

    @Test
    fun `a profile is applied, marked stale when its file changes, and dropped`(): Unit = runBlocking {
        writeSetup()
        // " OFF " is expected to be normalised to "off" and the second choice for the same rule
        // dropped. The linters are trimmed, with the blank and repeated entries removed.
        val applied = profiles.applyRuleProfile(
            RuleProfileRequest(
                rules = listOf(
                    RuleProfileRequest.Choice("patterns/todo", " OFF ", ".eslintrc.json", 3, "eslint turns it off"),
                    RuleProfileRequest.Choice("patterns/todo", "blocker", ".eslintrc.json", 3, "a repeat is dropped"),
                ),
                linters = listOf(" ESLint ", "", "ESLint", "detekt"), model = "m",
            ),
        )
        val profile = applied.profile!!
        assertEquals(listOf("patterns/todo" to "off"), profile.rules.map { it.rule to it.action })
        assertEquals(listOf("ESLint", "detekt"), profile.linters)
        assertFalse(profile.stale)

        // Rewriting the cited file without a commit is enough to mark the profile stale.
        repo.write(".eslintrc.json", "{\n  \"rules\": {}\n}\n")
        assertTrue(profiles.fetchRepoRules().profile!!.stale)

        // fetchActiveRules drops the profile.
        assertNull(profiles.fetchActiveRules().profile)
        assertNull(profiles.fetchRepoRules().profile)
    }

    @Test
    fun `applying a profile refuses unknown rules, no-op actions and uncited lines`() {
        writeSetup()
        // Applies a single choice and returns the error code it is refused with.
        fun apply(rule: String, action: String, file: String = ".eslintrc.json", line: Int = 3) =
            apiError { profiles.applyRuleProfile(RuleProfileRequest(listOf(RuleProfileRequest.Choice(rule, action, file, line, "")))) }.code
        assertEquals("RULE_UNKNOWN", apply("patterns/nope", "off"))
        assertEquals("RULE_ACTION", apply("patterns/todo", "nit"))
        assertEquals("RULE_ACTION", apply("patterns/todo", "loud"))
        assertEquals("RULE_UNCITED", apply("patterns/todo", "off", line = 6))
        assertEquals("RULE_UNCITED", apply("patterns/todo", "off", file = "src/App.kt"))
        // None of the refused applies left a profile behind.
        assertNull(runBlocking { profiles.fetchRepoRules() }.profile)
    }

    // ── Custom rules ────────────────────────────────────────────────────

    @Test
    fun `a custom rule is drafted from a sentence and tried on the folder`(): Unit = runBlocking {
        writeSetup()
        val draft = profiles.draftCustomRule(CustomRuleDraftRequest("Do not call `println` in .kt files"))
        // The id and scope are derived from the sentence by the model.
        assertEquals("no-println", draft.rule.id)
        assertEquals(listOf(".kt"), draft.rule.extensions)
        assertEquals(false, draft.rule.tests)
        // The source files match, the top-level one too; the test file and the .js file are out of scope.
        assertEquals(listOf("Main.kt" to 1, "src/App.kt" to 2, "src/Util.kt" to 1), draft.matches.map { it.path to it.line }.sortedBy { it.first })
        assertEquals(3 to 3, draft.total to draft.files)
        assertEquals(emptyList(), draft.problems)
        // " short " is refused as too short a sentence once trimmed.
        assertEquals("RULE_SENTENCE", apiError { profiles.draftCustomRule(CustomRuleDraftRequest(" short ")) }.code)
    }

    @Test
    fun `a custom rule is saved to the folder and deleted`(): Unit = runBlocking {
        writeSetup()
        val saved = profiles.saveCustomRule(printRule())
        val rule = saved.customRules.single()
        // The severity "Concern" comes back lower-cased.
        assertEquals(listOf("no-println", "concern", "\\bprintln\\(", ".kt"), listOf(rule.id, rule.severity, rule.pattern, rule.extensions.single()))
        // Saving writes the rule into the rules file at the repository root.
        assertTrue(Files.readString(repo.root.resolve(RemoteClientImpl.RULES_FILE)).contains("no-println"))
        // A second rule with the same title gets the next free id; saving with an id replaces.
        assertEquals(listOf("no-println", "no-println-2"), profiles.saveCustomRule(printRule()).customRules.map { it.id })
        // Saving with id "no-println-2" replaces that entry in place, at index 1.
        assertEquals("Concern2", profiles.saveCustomRule(printRule("no-println-2").copy(title = "Concern2")).customRules[1].title)

        // fetchRulesByRepo deletes by id; an unknown id is a 404.
        assertEquals(listOf("no-println-2"), profiles.fetchRulesByRepo("no-println").customRules.map { it.id })
        val missing = apiError { profiles.fetchRulesByRepo("no-println") }
        assertEquals("RULE_NOT_FOUND" to 404, missing.code to missing.status)
    }

    @Test
    fun `the folder's rules file keeps switched-off and broken entries and is never overwritten unread`(): Unit = runBlocking {
        writeSetup()
        val file = repo.root.resolve(RemoteClientImpl.RULES_FILE)
        // One switched-off entry, one without an id, one with an unbalanced regex and one valid
        // rule that scopes by an include glob instead of extensions.
        repo.write(RemoteClientImpl.RULES_FILE, """{"rules": [
            {"id": "no-println", "off": true}, {"title": "no id"}, {"id": "bad", "pattern": "("},
            {"id": "mark", "title": "Mark", "severity": "nit", "message": "m", "pattern": "\\bmark\\(", "include": ["**/*.kt"]}]}""")
        val mark = profiles.fetchRepoRules().customRules.single()
        assertEquals(listOf("mark", "\\bmark\\(", ".kt"), listOf(mark.id, mark.pattern, mark.extensions.single()))
        // Switched-off and broken ids stay taken; the new rule is added beside the kept entries.
        assertEquals(listOf("mark", "no-println-2"), profiles.saveCustomRule(printRule()).customRules.map { it.id })
        // The broken entry can still be deleted by its id.
        assertEquals(listOf("mark", "no-println-2"), profiles.fetchRulesByRepo("bad").customRules.map { it.id })
        val text = Files.readString(file)
        // After the writes, the switched-off and id-less entries remain in the file and "bad" is
        // gone.
        assertTrue("\"off\" : true" in text && "no id" in text && "\"bad\"" !in text, text)

        // With unparseable content, listing gives no custom rules, saving is refused and the file
        // is left as it was.
        Files.writeString(file, "not json")
        assertEquals(emptyList(), profiles.fetchRepoRules().customRules)
        assertEquals("RULE_NOT_SAVED", apiError { profiles.saveCustomRule(printRule()) }.code)
        assertEquals("not json", Files.readString(file))
    }

    @Test
    fun `a custom rule that is unfit is not kept`() {
        writeSetup()
        // "println(" is not a valid regex.
        assertEquals("RULE_INVALID", apiError { profiles.saveCustomRule(printRule(pattern = "println(")) }.code)
        // Its own pass example matches, and the severity is unknown.
        val bad = apiError { profiles.saveCustomRule(printRule(pattern = "\\(").copy(severity = "loud")) }
        assertEquals("RULE_INVALID", bad.code)
        assertTrue("a line it should pass" in bad.message && "severity 'loud'" in bad.message, bad.message)
        // A pattern that matches every line is refused too.
        assertTrue("empty line" in apiError { profiles.saveCustomRule(printRule(pattern = "x*").copy(match = emptyList())) }.message)
        // No refused save created the rules file.
        assertFalse(Files.exists(repo.root.resolve(RemoteClientImpl.RULES_FILE)))
    }
}

class RuleJobsAiOffTest : ToolkitTest() {
    /**
     * Lazy, so the unavailable client is built when the toolkit first asks for it.
     */
    override val ai: AiClient by lazy { StandInAiClient(available = false) }

    @Test
    fun `AI jobs fail with AI_OFF when the model is off`() {
        repo.write(".eslintrc.json", "{}\n").write("src/A.kt", "println(1)\n").commit("c")
        for (job in listOf<suspend () -> Any>(
            { toolkit.ruleProfiles.fetchRuleProfileProposal() },
            { toolkit.ruleProfiles.draftCustomRule(CustomRuleDraftRequest("Do not call println anywhere")) },
        )) {
            // Both jobs must throw AiUnavailableException with code AI_OFF, not the ApiException
            // the other tests check.
            assertEquals("AI_OFF", assertFailsWith<AiUnavailableException> { runBlocking { job() } }.code)
        }
    }
}

/** Runs a draft review and the static analysis of a change, to see the rules they take. */
class RuleConsumersTest : ToolkitTest() {
    /**
     * A thread-safe list, since prompts may be recorded from threads other than the test's.
     */
    private val prompts = java.util.concurrent.CopyOnWriteArrayList<String>()
    /**
     * Completed by the first prompt starting with "Range: "; later completions leave the first
     * value in place.
     */
    private val reviewPrompt = kotlinx.coroutines.CompletableDeferred<String>()

    /** The stand-in, recording each user prompt; the review prompt (it starts with the range) completes [reviewPrompt]. */
    override val ai: AiClient by lazy {
        val inner = StandInAiClient()
        // Keeps the text of every user message in the request.
        fun record(request: dev.langchain4j.model.chat.request.ChatRequest) {
            request.messages().filterIsInstance<dev.langchain4j.data.message.UserMessage>().forEach {
                val text = it.singleText()
                prompts += text
                if (text.startsWith("Range: ")) reviewPrompt.complete(text)
            }
        }
        // Delegates all members to the wrapped client but records the request first, both for
        // direct chat calls and for calls through the chat model.
        object : AiClient by inner {
            override suspend fun chat(kind: String, request: dev.langchain4j.model.chat.request.ChatRequest) =
                inner.chat(kind, request.also(::record))

            /**
             * Wraps the returned model, so prompts sent through doChat are recorded too.
             */
            override fun chatModel(tier: String) = object : dev.langchain4j.model.chat.ChatModel {
                val model = inner.chatModel(tier)
                override fun doChat(chatRequest: dev.langchain4j.model.chat.request.ChatRequest) =
                    model.chat(chatRequest.also(::record))
            }
        }
    }

    @Test
    fun `a draft review takes the enabled team rules whose paths match the change`(): Unit = runBlocking {
        repo.write("src/api/Handler.kt", "fun handle() = 1\n").write("docs/a.md", "a\n")
        val base = repo.commit("base")
        repo.write("src/api/Handler.kt", "fun handle() = Thread.sleep(10)\n")
        val head = repo.commit("change")
        // A rule with no paths applies to every file. It is the first rule saved, so the list
        // holds only it.
        val all = toolkit.rules.saveRules(ReviewRuleRequest(title = "Everywhere", text = "Name things well.")).single()
        val api = toolkit.rules.saveRules(ReviewRuleRequest(title = "Handlers", text = "No blocking in handlers.", paths = listOf("src/api/**"))).last()
        toolkit.rules.saveRules(ReviewRuleRequest(title = "Docs", text = "Docs in English.", paths = listOf("docs/**")))
        toolkit.rules.saveRules(ReviewRuleRequest(title = "Off", text = "Disabled rule.", enabled = false))

        // The test then waits for the review prompt rather than for a result, with a 30-second
        // cap.
        toolkit.drafts.submitDraftReview(com.altatix.client.request.DraftReviewRequest(base = base, head = head))
        val prompt = kotlinx.coroutines.withTimeout(30_000) { reviewPrompt.await() }
        // Cuts the team-rules section up to the next heading. The drop(2) below skips the rest of
        // the heading line and the line after it.
        val section = prompt.substringAfter("## Team rules").substringBefore("\n## ")
        // The enabled rules matching src/api/Handler.kt, those with paths first; not the docs or disabled ones.
        assertEquals(
            listOf("- rule:${api.id} · Handlers (files: src/api/**)", "No blocking in handlers.", "- rule:${all.id} · Everywhere", "Name things well."),
            section.lines().drop(2).map { it.trim() }.filter { it.isNotEmpty() },
        )
    }

    @Test
    fun `static analysis runs the applied profile and the saved custom rules`(): Unit = runBlocking {
        repo.write(".eslintrc.json", "{\n  \"rules\": {\n    \"todo\": \"off\",\n    \"debug-print\": \"error\"\n  }\n}\n")
            .write("src/A.kt", "fun a() = 1\n")
        val base = repo.commit("base")
        repo.write("src/A.kt", "fun a() = 1 // TODO later\nfun b() { println(mark(1)) }\n")
        val head = repo.commit("change")
        suspend fun findings() = toolkit.analysis.fetchStaticAnalysis(base, head).findings
            .map { "${it.analyzer}/${it.rule}:${it.severity}@${it.line}" }.sorted()
        // Without a profile, both rules report at nit, despite the config.
        assertEquals(listOf("patterns/debug-print:nit@2", "patterns/todo:nit@1"), findings())

        toolkit.ruleProfiles.applyRuleProfile(RuleProfileRequest(listOf(
            RuleProfileRequest.Choice("patterns/todo", "off", ".eslintrc.json", 3, ""),
            RuleProfileRequest.Choice("patterns/debug-print", "blocker", ".eslintrc.json", 4, ""),
        )))
        assertEquals(listOf("patterns/debug-print:blocker@2"), findings())

        toolkit.ruleProfiles.saveCustomRule(CustomRuleRequest(
            title = "No mark", severity = "question", message = "Do not mark.", pattern = "\\bmark\\(",
            extensions = listOf(".kt"), match = listOf("mark(2)"),
        ))
        assertEquals(listOf("custom/no-mark:question@2", "patterns/debug-print:blocker@2"), findings())
        // The rules stamp must be the same across two calls while nothing has changed.
        val version = toolkit.reviewHealth.fetchRulesVersion(base, head).rulesStamp
        assertEquals(version, toolkit.reviewHealth.fetchRulesVersion(base, head).rulesStamp)
        // Once a cited config file changes, the stale profile is no longer applied.
        repo.write(".eslintrc.json", "{}\n")
        // Back to the default severities, while the custom rule still applies.
        assertEquals(listOf("custom/no-mark:question@2", "patterns/debug-print:nit@2", "patterns/todo:nit@1"), findings())
    }
}
