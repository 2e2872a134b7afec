/*
 * Serves static-analysis findings to the reviewing model. Each call waits for the job's report,
 * narrows the findings and notes to the requested path, and returns one page of formatted lines. A
 * missing report or an empty selection gets its own short reply.
 */
package app.review

import dev.langchain4j.model.chat.request.json.JsonObjectSchema
import tools.jackson.databind.JsonNode
import java.time.Duration

/**
 * The static analyzers' findings as a review tool, for one changed file or all of them, a page at
 * a time. Waits up to [timeout] for the report; without one, the analysis is still running.
 */
internal class StaticFindingsTool(
    private val analysisJob: AnalysisJob,
    private val timeout: Duration = Duration.ofSeconds(10),
) : AgentTool {

    override val name = "static_findings"
    override val title = "Reading the static analysis"
    override val description =
        "The static analyzers' findings on the change (rule, line, severity, message), for one " +
            "changed file or all of them. They are added to the draft on their own; use them to " +
            "confirm with context, or to leave alone."

    override val schema: JsonObjectSchema = JsonObjectSchema.builder()
        .addStringProperty("path", "A changed file, as the diff shows it. Leave out for every file.")
        .addIntegerProperty("page", "Which page of the findings, from 1; $FINDINGS_PER_PAGE findings a page.")
        .build()

    override suspend fun execute(arguments: JsonNode, invocation: ToolInvocation): ToolResponse {
        // A null report after the wait produces a reply that tells the model to review from the
        // diff.
        val report = analysisJob.awaitReport(timeout) ?: return ToolResponse(
            text = "The analyzers are still running.",
            summary = "Analysis still running",
            suggestion = "review from the diff; their findings are added to the draft when they finish.",
        )
        // A missing path, a JSON null path and a blank path all mean every file.
        val file = arguments["path"]?.takeUnless(JsonNode::isNull)?.asString()?.trim()?.takeIf(String::isNotBlank)
        // Matches in either direction at a slash. Path b/C.kt finds src/b/C.kt, and path
        // repo/src/b/C.kt finds src/b/C.kt, but C.kt does not match src/bC.kt.
        val findings = if (file == null) report.findings else report.findings.filter { it.file == file || it.file.endsWith("/$file") || file.endsWith("/${it.file}") }
        // With a path, only notes whose text contains that path are kept. Each kept note starts
        // with a newline so it follows the main text on its own line.
        val notes = (report.failed.map { "Did not finish: $it" } + report.notes.map { "Not checked: $it" })
            .filter { file == null || file in it }
            .joinToString("") { "\n$it" }
        if (findings.isEmpty()) {
            val scope = file?.let { " on $it" }.orEmpty()
            return ToolResponse(
                "No findings$scope (ran: ${report.ran.joinToString().ifEmpty { "none" }}).$notes",
                summary = "No findings",
            )
        }
        // Ceiling division: 61 findings give (61 + 59) / 60 = 2 pages. Findings are non-empty at
        // this point, so pages is at least 1 and the clamp on the next line has a valid range.
        val pages = (findings.size + FINDINGS_PER_PAGE - 1) / FINDINGS_PER_PAGE
        val page = (JsonArguments.intOrNull(arguments, "page") ?: 1).coerceIn(1, pages)
        val body = findings.drop((page - 1) * FINDINGS_PER_PAGE).take(FINDINGS_PER_PAGE)
            .joinToString("\n") { "${it.file}:h${it.line} [${it.severity}] ${it.analyzer}/${it.rule}: ${it.message}" }
        val paging = if (pages > 1) {
            "\nPage $page of $pages (${findings.size} findings)" +
                (if (page < pages) "; ask with page=${page + 1} for the next." else ".")
        } else {
            ""
        }
        // The summary counts all matching findings, not only those on this page.
        return ToolResponse(body + paging + notes, summary = "${findings.size} findings")
    }

    private companion object {
        const val FINDINGS_PER_PAGE = 60
    }
}
