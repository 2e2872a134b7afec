package app.review

import app.review.standin.GitReviewEngine
import app.review.standin.GitWorkspace
import app.review.standin.JGitOpener
import app.review.standin.StandInAiClient
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNotNull
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Test

/** The briefing jobs (briefing, captions, Sneak, steps, diagrams) and the presentation bundle. */
class BriefingJobsTest : ToolkitTest() {
    private val briefings get() = toolkit.briefings

    /** A Kotlin service that calls a store, its test, a Terraform root and an SQL schema, changed in one commit. */
    private fun twoCommits(): Pair<String, String> {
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
                """.trimIndent() + "\n",
            )
            .write(
                "db/schema.sql",
                "CREATE TABLE orders (\n  id INTEGER PRIMARY KEY,\n  total INTEGER NOT NULL,\n  note TEXT\n);\n" +
                    "CREATE TABLE lines (\n  id INTEGER PRIMARY KEY,\n  order_id INTEGER REFERENCES orders(id)\n);\n",
            )
        return base to repo.commit("head")
    }

    private fun store(body: String) =
        "package shop\n\nclass Store {\n    val items = mutableListOf<String>()\n\n    fun save(item: String) {\n        $body\n    }\n}\n"

    private fun checkout(total: String) =
        "package shop\n\nclass Checkout(private val store: Store) {\n    fun pay(total: Int): Int {\n        store.save(\"paid\")\n        return $total\n    }\n}\n"

    private fun test(expected: String) =
        "package shop\n\nclass CheckoutTest {\n    fun pays() {\n        check(Checkout(Store()).pay(1) == $expected)\n    }\n}\n"

    @Test
    fun `briefing orders the caller first and offers the infrastructure and database diagrams`() = runBlocking {
        val (base, head) = twoCommits()
        val briefing = briefings.fetchBriefing(base, head)
        assertEquals(5, briefing.changedFiles)
        val behaviors = briefing.stops.filter { it.caseId != null }
        assertTrue(behaviors.first().title.contains("Checkout.pay"), behaviors.map { it.title }.toString())
        assertEquals("start", behaviors.first().group)
        assertTrue(behaviors.any { it.title.contains("Store.save") && it.why.contains("Called from S1") }, behaviors.map { it.why }.toString())
        // Every changed file lands in exactly one stop.
        val placed = briefing.stops.flatMap { it.files }.map { it.path }
        assertEquals(placed.distinct().size, placed.size)
        assertTrue("src/test/kotlin/shop/CheckoutTest.kt" in placed)
        assertTrue(briefing.dataFlowCalls.isNotEmpty(), "data flow should show Checkout.pay calling Store.save")
        val kinds = briefing.diagramChoices.map { it.kind to it.scope }
        assertTrue("infrastructure" to "infra" in kinds, kinds.toString())
        assertTrue("database" to "db" in kinds, kinds.toString())
    }

    @Test
    fun `briefing snapshot captions the stops from the model and the briefing keeps them`() = runBlocking {
        val (base, head) = twoCommits()
        val snapshot = briefings.fetchBriefingSnapshot(base, head)
        val captioned = snapshot.stops.filter { it.caption != null }
        assertTrue(captioned.isNotEmpty(), snapshot.stops.toString())
        captioned.forEach { stop -> assertTrue(stop.files.any { it.path == stop.anchor!!.file }) }
        assertEquals("stand-in-light", snapshot.summary)
        // A later briefing reads the cached captions without asking the model.
        assertEquals(captioned.map { it.caption }, briefings.fetchBriefing(base, head).stops.mapNotNull { it.caption })
    }

    @Test
    fun `sneak tells the call chain as one story with files, symbols, tests and test commands`() = runBlocking {
        val (base, head) = twoCommits()
        val sneak = briefings.fetchSneak(base, head)
        val story = sneak.stories.first()
        assertTrue(story.title.contains("Checkout.pay"), story.title)
        val chapters = story.chapters
        assertEquals(listOf(0, 1), chapters.take(2).map { it.depth })
        assertEquals(listOf("src/main/kotlin/shop/Checkout.kt"), chapters[0].files.map { it.path })
        assertEquals("Checkout.pay", chapters[0].symbols.single().name)
        assertEquals("Store.save", chapters[1].symbols.single().name)
        assertTrue(chapters[0].commands.any { it.label == "Gradle" && it.line.contains("--tests") }, chapters[0].commands.toString())
        assertTrue(sneak.detail!!.contains("5 changed files"), sneak.detail)
    }

    @Test
    fun `sneak summary attaches the model's steps to the stories`() = runBlocking {
        val (base, head) = twoCommits()
        val sneak = briefings.fetchSneakSummary(base, head)
        val steps = sneak.stories.flatMap { it.steps }
        assertTrue(steps.isNotEmpty(), sneak.toString())
        assertEquals("stand-in-light", sneak.model)
        val files = sneak.stories.flatMap { it.chapters }.flatMap { it.files.map { f -> f.path } + it.symbols.map { s -> s.file } }
        steps.forEach { assertTrue(it.location.file in files, it.location.file) }
        // The steps are cached: the plain Sneak carries them too.
        assertEquals(steps, briefings.fetchSneak(base, head).stories.flatMap { it.steps })
    }

    @Test
    fun `AI jobs refuse when the model is off, before loading the range`() = runBlocking {
        val off = ReviewToolkit.create(
            tmp.resolve("off"), GitWorkspace(repo.root), GitReviewEngine(repo.root), JGitOpener(),
            StandInAiClient(available = false), null, env = env,
        )
        // The refs name nothing: the AI check comes first, so the range is never read.
        assertEquals("AI_OFF", assertFailsWith<AiUnavailableException> { off.briefings.fetchSneakSummary("nope", "nope") }.code)
        assertEquals("AI_OFF", assertFailsWith<AiUnavailableException> { off.briefings.fetchBriefingSnapshot("nope", "nope") }.code)
    }

    @Test
    fun `sneak summary of a range with no story fails with nothing to check`() = runBlocking {
        repo.write("README.md", "# Shop\n")
        val base = repo.commit("base")
        repo.write("README.md", "# Shop\n\nSells things.\n")
        val head = repo.commit("docs")
        val error = assertFailsWith<ApiException> { briefings.fetchSneakSummary(base, head) }
        assertEquals("OVERVIEW_NOTHING", error.code)
    }

    @Test
    fun `infrastructure diagram marks the changed bucket, the new CDN and the reference between them`() = runBlocking {
        val (base, head) = twoCommits()
        val diagram = briefings.fetchDiagram(base, head, "infrastructure", "/infra/")
        val status = diagram.nodes.associate { it.id to it.status }
        assertEquals("changed", status["aws_s3_bucket.assets"])
        assertEquals("added", status["aws_cloudfront_distribution.cdn"])
        assertTrue(diagram.nodes.first { it.id == "aws_s3_bucket.assets" }.changes.contains("bucket"))
        assertEquals(
            listOf(Triple("aws_cloudfront_distribution.cdn", "aws_s3_bucket.assets", "added")),
            diagram.edges.map { Triple(it.from, it.to, it.status) },
        )
        val markdown = briefings.fetchDiagramMarkdown(base, head, "infrastructure", "infra").markdown
        assertTrue(markdown.contains("```mermaid"), markdown)
        assertTrue(markdown.contains("cdn"), markdown)
    }

    @Test
    fun `database diagram adds the new table, its foreign key and the new column`() = runBlocking {
        val (base, head) = twoCommits()
        val diagram = briefings.fetchDiagram(base, head, "database", "db")
        val byLabel = diagram.nodes.associateBy { it.label }
        assertEquals("added", byLabel.getValue("lines").status)
        assertEquals("changed", byLabel.getValue("orders").status)
        assertTrue(byLabel.getValue("orders").changes.contains("note"), byLabel.getValue("orders").changes.toString())
        assertEquals(1, diagram.edges.size)
        assertEquals("added", diagram.edges.single().status)
        val error = assertFailsWith<ApiException> { briefings.fetchDiagram(base, head, "sequence", "db") }
        assertEquals("DIAGRAM_KIND", error.code)
    }

    @Test
    fun `presentation bundles the sneak and every file's diff`() = runBlocking {
        val (base, head) = twoCommits()
        val bundle = toolkit.reportWriter.fetchPresentation(base, head)
        assertEquals("repo", bundle.repoName)
        assertEquals(head, bundle.head.sha)
        assertEquals(5, bundle.files.size)
        val checkout = bundle.files.first { it.path == "src/main/kotlin/shop/Checkout.kt" }
        assertNotNull(checkout.diff)
        assertEquals(null, checkout.skipReason)
        assertTrue(checkout.diff!!.head!!.contains("total * 2"))
        // The page carries the stories but not their questions or excerpts.
        assertTrue(bundle.sneak.stories.isNotEmpty())
        assertTrue(bundle.sneak.stories.flatMap { it.chapters }.all { it.excerpt == null && it.questions.isEmpty() })
        assertEquals(null, bundle.sneak.detail)
    }
}
