package app.review

import app.review.standin.GitReviewEngine
import app.review.standin.GitWorkspace
import app.review.standin.JGitOpener
import app.review.standin.StandInAiClient
import dev.langchain4j.data.message.AiMessage
import dev.langchain4j.model.chat.ChatModel
import dev.langchain4j.model.chat.request.ChatRequest
import dev.langchain4j.model.chat.response.ChatResponse
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNotNull
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Test

/** The briefing jobs (briefing, captions, Sneak, steps, diagrams) and the presentation bundle. */
class BriefingJobsTest : ToolkitTest() {
    /**
     * A getter rather than a stored value, so toolkit is read each time the property is used and
     * not while the test class is constructed.
     */
    private val briefings get() = toolkit.briefings

    /** A Kotlin service that calls a store, its test, a Terraform root and an SQL schema, changed in one commit. */
    private fun twoCommits(): Pair<String, String> {
        // The head commit rewrites all five files written here, so every range built by this
        // helper counts 5 changed files. In the head, Store.save gains a blank check and
        // Checkout.pay returns total * 2. The test expects 2, the bucket is renamed and gains a
        // CDN and a one-line record that refer to it, and the schema gains a column and a table
        // with a foreign key.
        repo.write("build.gradle.kts", "plugins { kotlin(\"jvm\") }\n")
            .write("src/main/kotlin/shop/Store.kt", store("items.add(item)"))
            .write("src/main/kotlin/shop/Checkout.kt", checkout("total"))
            .write("src/test/kotlin/shop/CheckoutTest.kt", test("1"))
            .write(
                "infra/main.tf",
                """
                resource "aws_s3_bucket" "assets" {
                  bucket = "shop-assets"
                }
                """.trimIndent() + "\n",
            )
            .write("db/schema.sql", "CREATE TABLE orders (\n  id INTEGER PRIMARY KEY,\n  total INTEGER NOT NULL\n);\n")
        // The base sha, kept as the first half of the returned pair.
        val base = repo.commit("base")
        repo.write("src/main/kotlin/shop/Store.kt", store("if (item.isNotBlank()) items.add(item)"))
            .write("src/main/kotlin/shop/Checkout.kt", checkout("total * 2"))
            .write("src/test/kotlin/shop/CheckoutTest.kt", test("2"))
            .write(
                "infra/main.tf",
                """
                resource "aws_s3_bucket" "assets" {
                  bucket = "shop-assets-v2"
                }

                resource "aws_cloudfront_distribution" "cdn" {
                  origin_id = aws_s3_bucket.assets.id
                }

                resource "aws_route53_record" "www" { records = [aws_cloudfront_distribution.cdn.domain_name] }
                """.trimIndent() + "\n",
            )
            .write(
                "db/schema.sql",
                "CREATE TABLE orders (\n  id INTEGER PRIMARY KEY,\n  total INTEGER NOT NULL,\n  note TEXT\n);\n" +
                    "CREATE TABLE lines (\n  id INTEGER PRIMARY KEY,\n  order_id INTEGER REFERENCES orders(id)\n);\n",
            )
        // Returns (base sha, head sha) for the tests to pass as the range.
        return base to repo.commit("head")
    }

    private fun store(body: String) =
        "package shop\n\nclass Store {\n    val items = mutableListOf<String>()\n\n    fun save(item: String) {\n        $body\n    }\n}\n"

    private fun checkout(total: String) =
        "package shop\n\nclass Checkout(private val store: Store) {\n    fun pay(total: Int): Int {\n        store.save(\"paid\")\n        return $total\n    }\n}\n"

    /**
     * Checkout(Store()).pay(1) is 1 in the base and 2 in the head, because the head's pay doubles
     * its argument, so the head test expects "2".
     */
    private fun test(expected: String) =
        "package shop\n\nclass CheckoutTest {\n    fun pays() {\n        check(Checkout(Store()).pay(1) == $expected)\n    }\n}\n"

    @Test
    fun `briefing orders the caller first and offers the infrastructure and database diagrams`(): Unit = runBlocking {
        val (base, head) = twoCommits()
        val briefing = briefings.fetchBriefing(base, head)
        // All five files written by twoCommits differ between base and head.
        assertEquals(5, briefing.changedFiles)
        // Only stops that carry a caseId are behaviour stops; the kind stops such as
        // Infrastructure carry none.
        val behaviors = briefing.stops.filter { it.caseId != null }
        // The caller Checkout.pay must be the first behaviour stop, and its group must be "start".
        assertTrue(behaviors.first().title.contains("Checkout.pay"), behaviors.map { it.title }.toString())
        assertEquals("start", behaviors.first().group)
        // The callee's stop must point back at the caller's stop by its id S1.
        assertTrue(behaviors.any { it.title.contains("Store.save") && it.why.contains("Called from S1") }, behaviors.map { it.why }.toString())
        // Every changed file lands in exactly one stop.
        val placed = briefing.stops.flatMap { it.files }.map { it.path }
        // A path listed twice would make the list longer than its distinct set.
        assertEquals(placed.distinct().size, placed.size)
        assertTrue("src/test/kotlin/shop/CheckoutTest.kt" in placed)
        // Real edits in SQL and Terraform files land in their kind's stop, not with the mechanical changes.
        val stopOf = briefing.stops.flatMap { stop -> stop.files.map { it.path to stop.title } }.toMap()
        // Both pairs are compared at once so that a failure prints the whole path-to-title map.
        assertEquals("Schema and data" to "Infrastructure", stopOf["db/schema.sql"] to stopOf["infra/main.tf"], stopOf.toString())
        assertTrue(briefing.dataFlowCalls.isNotEmpty(), "data flow should show Checkout.pay calling Store.save")
        // Diagram choices are (kind, scope folder) pairs, one for each folder whose files of that
        // kind changed.
        val kinds = briefing.diagramChoices.map { it.kind to it.scope }
        assertTrue("infrastructure" to "infra" in kinds, kinds.toString())
        assertTrue("database" to "db" in kinds, kinds.toString())
    }

    @Test
    fun `briefing snapshot captions the stops from the model and the briefing keeps them`(): Unit = runBlocking {
        val (base, head) = twoCommits()
        val snapshot = briefings.fetchBriefingSnapshot(base, head)
        val captioned = snapshot.stops.filter { it.caption != null }
        assertTrue(captioned.isNotEmpty(), snapshot.stops.toString())
        // A caption's anchor must sit in one of its own stop's files; anchor is non-null for every
        // captioned stop.
        captioned.forEach { stop -> assertTrue(stop.files.any { it.path == stop.anchor!!.file }) }
        assertEquals("stand-in-light", snapshot.summary)
        // A later briefing reads the cached captions without asking the model.
        assertEquals(captioned.map { it.caption }, briefings.fetchBriefing(base, head).stops.mapNotNull { it.caption })
    }

    @Test
    fun `sneak tells the call chain as one story with files, symbols, tests and test commands`(): Unit = runBlocking {
        val (base, head) = twoCommits()
        val sneak = briefings.fetchSneak(base, head)
        val story = sneak.stories.first()
        assertTrue(story.title.contains("Checkout.pay"), story.title)
        val chapters = story.chapters
        // The caller's chapter has depth 0 and the callee's chapter, one call down, has depth 1.
        assertEquals(listOf(0, 1), chapters.take(2).map { it.depth })
        assertEquals(listOf("src/main/kotlin/shop/Checkout.kt"), chapters[0].files.map { it.path })
        assertEquals("Checkout.pay", chapters[0].symbols.single().name)
        assertEquals("Store.save", chapters[1].symbols.single().name)
        // The changed test calls Checkout.pay, so it belongs to that chapter and to the story's checks.
        assertEquals(listOf("src/test/kotlin/shop/CheckoutTest.kt"), chapters[0].tests.map { it.path })
        // The story's checks gather the tests of its chapters; here only chapter 0 has one.
        assertEquals(chapters[0].tests, story.checks.tests)
        // No questions are expected for this range.
        assertEquals(emptyList(), story.checks.questions)
        // The chapter offers a Gradle command that runs only the matching tests through a --tests
        // filter.
        assertTrue(chapters[0].commands.any { it.label == "Gradle" && it.line.contains("--tests") }, chapters[0].commands.toString())
        // The detail text counts the range's five changed files.
        assertTrue(sneak.detail!!.contains("5 changed files"), sneak.detail)
    }

    @Test
    fun `sneak summary attaches the model's steps to the stories`(): Unit = runBlocking {
        val (base, head) = twoCommits()
        val sneak = briefings.fetchSneakSummary(base, head)
        val steps = sneak.stories.flatMap { it.steps }
        assertTrue(steps.isNotEmpty(), sneak.toString())
        assertEquals("stand-in-light", sneak.model)
        // The locations a step may point at are every chapter file plus the file of every chapter
        // symbol.
        val files = sneak.stories.flatMap { it.chapters }.flatMap { it.files.map { f -> f.path } + it.symbols.map { s -> s.file } }
        steps.forEach { assertTrue(it.location.file in files, it.location.file) }
        // The steps are cached: the plain Sneak carries them too.
        assertEquals(steps, briefings.fetchSneak(base, head).stories.flatMap { it.steps })
    }

    @Test
    fun `AI jobs refuse when the model is off, before loading the range`(): Unit = runBlocking {
        val off = ReviewToolkit.create(
            tmp.resolve("off"), GitWorkspace(repo.root), GitReviewEngine(repo.root), JGitOpener(),
            StandInAiClient(available = false), null, env = env,
        )
        // The refs name nothing: the AI check comes first, so the range is never read.
        assertEquals("AI_OFF", assertFailsWith<AiUnavailableException> { off.briefings.fetchSneakSummary("nope", "nope") }.code)
        // The snapshot job makes the same check as the summary job before it reads any ref.
        assertEquals("AI_OFF", assertFailsWith<AiUnavailableException> { off.briefings.fetchBriefingSnapshot("nope", "nope") }.code)
    }

    /** A model that answers every request with [reply], and names no model in its responses. */
    private class Scripted(private val reply: String) : AiClient {
        /**
         * Ignores kind and request, so every call through chat gets the same reply.
         */
        override suspend fun chat(kind: String, request: ChatRequest): ChatResponse = answer()
        /**
         * The blocking ChatModel route answers the same way, so the reply does not depend on which
         * route the job takes.
         */
        override fun chatModel(tier: String): ChatModel = object : ChatModel {
            override fun doChat(chatRequest: ChatRequest): ChatResponse = answer()
        }
        /**
         * The third argument is the name reported as the summary when the reply names no model, as
         * the caption test checks.
         */
        override fun settings() = AiClient.Settings(true, "scripted", "main-model", "default", null)
        private fun answer() = ChatResponse.builder().aiMessage(AiMessage.from(reply)).build()
    }

    private fun toolkitWith(model: AiClient) = ReviewToolkit.create(
        tmp.resolve("other"), GitWorkspace(repo.root), GitReviewEngine(repo.root), JGitOpener(), model, null, env = env,
    )

    @Test
    fun `captions on an unknown stop, another stop's file or an unshown line are dropped and reported`(): Unit = runBlocking {
        val (base, head) = twoCommits()
        val checkout = "src/main/kotlin/shop/Checkout.kt"
        val reply = """{"stops":[
            {"id":"S1","caption":"Doubles what is paid","file":"$checkout","line":"h6"},
            {"id":"S2","caption":"Skips blank items","file":"$checkout","line":"h6"},
            {"id":"S9","caption":"Nothing","file":"$checkout","line":"h6"},
            {"id":"S3","caption":"Checks the double","file":"src/test/kotlin/shop/CheckoutTest.kt","line":"h99"}]}"""
        // fetchBriefingSnapshot is the job that sends the captions request and reads the reply.
        val briefing = toolkitWith(Scripted(reply)).briefings.fetchBriefingSnapshot(base, head)
        assertEquals(listOf("S1" to "Doubles what is paid"), briefing.stops.filter { it.caption != null }.map { it.id to it.caption })
        assertEquals(6, briefing.stops.first().anchor!!.startLine)
        assertEquals(
            listOf(
                "1 for a stop that is not in the briefing, or named twice",
                "1 pointing at a file that is not the stop's",
                "1 pointing at a line the model was not shown",
            ),
            briefing.intake,
        )
        // No model name in the reply: the configured main model is named.
        assertEquals("main-model", briefing.summary)
    }

    @Test
    fun `steps outside their story's files or lines are dropped, and an unreadable reply leaves a note`(): Unit = runBlocking {
        val (base, head) = twoCommits()
        val reply = """{"stories":[{"id":"A","steps":[
            {"do":"Pay 3","expect":"6 is charged","file":"src/main/kotlin/shop/Checkout.kt","line":"h6"},
            {"do":"Add a note","expect":"It is kept","file":"db/schema.sql","line":"h4"},
            {"do":"Save a blank","expect":"Nothing is kept","file":"src/main/kotlin/shop/Store.kt","line":"h1"}]},
            {"id":"Q","steps":[]}]}"""
        val sneak = toolkitWith(Scripted(reply)).briefings.fetchSneakSummary(base, head)
        // Only one story exists for this range, and only its first step is kept.
        assertEquals(listOf("Pay 3"), sneak.stories.single().steps.map { it.`do` })
        assertEquals(
            listOf(
                "1 for a story that is not in the change",
                "1 pointing at a file that is not the story's",
                "1 pointing at a line the model was not shown",
            ),
            sneak.notes,
        )
        // Plain prose with no JSON leaves every story without steps and yields a single note.
        val garbled = toolkitWith(Scripted("I cannot help with that.")).briefings.fetchSneakSummary(base, head)
        assertTrue(garbled.stories.all { it.steps.isEmpty() })
        assertEquals(listOf("the model's reply held no steps that could be read"), garbled.notes)
    }

    @Test
    fun `sneak summary of a range with no story fails with nothing to check`(): Unit = runBlocking {
        // A range that only touches a README has no call chain, so there is no story to summarise.
        repo.write("README.md", "# Shop\n")
        val base = repo.commit("base")
        repo.write("README.md", "# Shop\n\nSells things.\n")
        val head = repo.commit("docs")
        val error = assertFailsWith<ApiException> { briefings.fetchSneakSummary(base, head) }
        assertEquals("OVERVIEW_NOTHING", error.code)
    }

    @Test
    fun `infrastructure diagram marks the changed bucket, the new CDN and record, and their references`(): Unit = runBlocking {
        val (base, head) = twoCommits()
        // The scope is given with slashes here and bare in the Markdown call below; both calls
        // resolve to the infra folder.
        val diagram = briefings.fetchDiagram(base, head, "infrastructure", "/infra/")
        val status = diagram.nodes.associate { it.id to it.status }
        // The bucket resource exists on both sides but its bucket attribute changed, so it is
        // changed rather than added.
        assertEquals("changed", status["aws_s3_bucket.assets"])
        assertEquals("added", status["aws_cloudfront_distribution.cdn"])
        // A block written on one line is read as well, with the reference in its body.
        assertEquals("added", status["aws_route53_record.www"])
        // changes lists the attributes that differ, here bucket.
        assertTrue(diagram.nodes.first { it.id == "aws_s3_bucket.assets" }.changes.contains("bucket"))
        // Edges go from the referring resource to the referred one and are labelled with the
        // attribute that holds the reference, in file order.
        assertEquals(
            listOf(
                Triple("aws_cloudfront_distribution.cdn", "aws_s3_bucket.assets", "origin_id"),
                Triple("aws_route53_record.www", "aws_cloudfront_distribution.cdn", "records"),
            ),
            diagram.edges.map { Triple(it.from, it.to, it.label) },
        )
        // Both references are new in the head, so both edges are added.
        assertTrue(diagram.edges.all { it.status == "added" })
        // The Markdown form wraps the same diagram in a mermaid fenced block.
        val markdown = briefings.fetchDiagramMarkdown(base, head, "infrastructure", "infra").markdown
        assertTrue(markdown.contains("```mermaid"), markdown)
        assertTrue(markdown.contains("cdn"), markdown)
    }

    @Test
    fun `a working-tree head draws the uncommitted files on disk`(): Unit = runBlocking {
        // Only the head commit is needed, because WORKTREE stands for the files on disk.
        val (_, head) = twoCommits()
        // On disk, main.tf is cut back to the bucket alone, keeping the head's bucket name.
        repo.write("infra/main.tf", "resource \"aws_s3_bucket\" \"assets\" {\n  bucket = \"shop-assets-v2\"\n}\n")
        val diagram = briefings.fetchDiagram(head, "WORKTREE", "infrastructure", "infra")
        // Against the head, the CDN and the record disappear; the bucket is identical, so it is
        // the one unchanged node.
        assertEquals(
            mapOf("aws_cloudfront_distribution.cdn" to "removed", "aws_route53_record.www" to "removed"),
            diagram.nodes.associate { it.id to it.status }.filterValues { it != "unchanged" },
        )
        // The schema file on disk matches the head, so only the infrastructure diagram is offered.
        assertEquals(listOf("infrastructure" to "infra"), briefings.fetchBriefing(head, "WORKTREE").diagramChoices.map { it.kind to it.scope })
    }

    @Test
    fun `database diagram adds the new table, its foreign key and the new column`(): Unit = runBlocking {
        val (base, head) = twoCommits()
        // Reads the CREATE TABLE statements of both sides within the db folder.
        val diagram = briefings.fetchDiagram(base, head, "database", "db")
        val byLabel = diagram.nodes.associateBy { it.label }
        // The lines table exists only in the head, so it is added; orders gains the note column,
        // so it is changed.
        assertEquals("added", byLabel.getValue("lines").status)
        assertEquals("changed", byLabel.getValue("orders").status)
        assertTrue(byLabel.getValue("orders").changes.contains("note"), byLabel.getValue("orders").changes.toString())
        // The single edge is lines.order_id referencing orders, which is new in the head.
        assertEquals(1, diagram.edges.size)
        assertEquals("added", diagram.edges.single().status)
        // Only known diagram kinds are accepted; "sequence" is refused with DIAGRAM_KIND.
        val error = assertFailsWith<ApiException> { briefings.fetchDiagram(base, head, "sequence", "db") }
        assertEquals("DIAGRAM_KIND", error.code)
    }

    @Test
    fun `presentation bundles the sneak and every file's diff`(): Unit = runBlocking {
        val (base, head) = twoCommits()
        // The bundle is produced by the report writer rather than the briefing jobs, but it embeds
        // the Sneak.
        val bundle = toolkit.reportWriter.fetchPresentation(base, head)
        assertEquals("repo", bundle.repoName)
        assertEquals(head, bundle.head.sha)
        assertEquals(5, bundle.files.size)
        val checkout = bundle.files.first { it.path == "src/main/kotlin/shop/Checkout.kt" }
        assertNotNull(checkout.diff)
        assertEquals(null, checkout.skipReason)
        // diff.head holds the head side of the file, which contains the doubled total.
        assertTrue(checkout.diff!!.head!!.contains("total * 2"))
        // The page carries the stories but not their questions or excerpts.
        assertTrue(bundle.sneak.stories.isNotEmpty())
        // Chapter excerpts, chapter questions and the Sneak detail are stripped for the page.
        assertTrue(bundle.sneak.stories.flatMap { it.chapters }.all { it.excerpt == null && it.questions.isEmpty() })
        assertEquals(null, bundle.sneak.detail)
    }

    @Test
    fun `presentation gives a too long or binary file a reason instead of a diff`(): Unit = runBlocking {
        repo.write("src/A.kt", "package x\n\nclass A {\n    fun a() = 1\n}\n")
        val base = repo.commit("base")
        repo.write("src/A.kt", "package x\n\nclass A {\n    fun a() = 2\n}\n")
            .write("big.txt", (1..2001).joinToString("\n") { "line $it" } + "\n")
            .write("img.bin", String(ByteArray(50)))
        val head = repo.commit("head")
        val files = toolkit.reportWriter.fetchPresentation(base, head).files.associateBy { it.path }
        // big.txt is new with 2001 lines, all of which count as changed, and that is past the
        // limit for the page.
        assertEquals("2001 lines of changes: too long for the page.", files.getValue("big.txt").skipReason)
        assertEquals("Not text, or it could not be read.", files.getValue("img.bin").skipReason)
        // Only the small Kotlin edit keeps a diff; each skipped file carries a reason instead.
        assertTrue(files.filterValues { it.diff != null }.keys == setOf("src/A.kt"))
    }
}
