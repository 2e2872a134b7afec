/*
 * Answers briefing, Sneak and diagram requests for a base/head range by loading the review from
 * the store and running one engine pass (prepareReview), which the briefing and the Sneak then
 * shape into their responses. The two model calls (fetchBriefingSnapshot, fetchSneakSummary) send
 * the light chat model a prompt and parse its reply. They write the parsed captions or steps into
 * the two synchronized caches under the key "root|repo", then rebuild the plain response, which
 * reads only those caches. The cache write must therefore come before the final build. Every
 * override except fetchDiagramMarkdown runs on Dispatchers.IO, and fetchDiagramMarkdown delegates
 * to fetchDiagram. The diagram methods compare `.tf` or `.sql` files loaded at the base and head
 * commits.
 */
package app.review

import com.altatix.client.response.BriefingStop
import com.altatix.client.response.ChangeBriefingResponse
import com.altatix.client.response.ChangeDiagramResponse
import com.altatix.client.response.DiagramChoice
import com.altatix.client.response.DiagramMarkdownResponse
import com.altatix.client.response.SneakCommand
import com.altatix.client.response.SneakResponse
import com.altatix.client.response.SneakStep
import com.altatix.codemap.PathRules
import dev.langchain4j.data.message.SystemMessage
import dev.langchain4j.data.message.UserMessage
import dev.langchain4j.model.chat.request.ChatRequest
import dev.langchain4j.model.chat.response.ChatResponse
import java.nio.file.Files
import java.nio.file.Path
import java.util.Collections
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

/**
 * Builds the change briefing, the Sneak and the range diagrams for a loaded review, and asks
 * the model for the briefing's captions and the Sneak's steps.
 */
internal class BriefingService(
    internal val store: ReviewService,
    private val client: ReviewClient,
    private val workspace: Workspace,
    private val aiClient: AiClient?,
    private val diagramLoader: DiagramLoader,
) : BriefingClient {
    /**
     * Last captions written by [fetchBriefingSnapshot], per loaded review, so the briefing
     * is rebuilt without asking the model again.
     */
    private val briefingCache =
        Collections.synchronizedMap(BriefingLruCache())

    /**
     * Last steps written by [fetchSneakSummary], per loaded review, so [fetchSneak] composes
     * them without asking the model again.
     */
    private val sneakCache =
        Collections.synchronizedMap(SneakLruCache())
    /**
     * Created once per service and shared by every buildSneak call: listItems names the
     * toolchains, and resolveCommands turns a chapter's files into commands.
     */
    private val testRunner: TestRunner = TestRunner.create()

    /**
     * Makes no model call; captions stored by an earlier fetchBriefingSnapshot for the same root
     * and repo are still attached.
     */
    override suspend fun fetchBriefing(
        baseRef: String,
        headRef: String,
    ): ChangeBriefingResponse =
        withContext(Dispatchers.IO) {
            buildChangeBriefing(store.loadReview(baseRef, headRef), baseRef, headRef)
        }

    /**
     * Makes no model call; cached steps and cached briefing captions both flow into the composed
     * Sneak.
     */
    override suspend fun fetchSneak(
        baseRef: String,
        headRef: String,
    ): SneakResponse =
        withContext(Dispatchers.IO) {
            buildSneak(store.loadReview(baseRef, headRef), baseRef, headRef)
        }

    override suspend fun fetchSneakSummary(
        baseRef: String,
        headRef: String,
    ): SneakResponse =
        withContext(Dispatchers.IO) {
            // Checked before anything is loaded, so a missing client or one reporting unavailable
            // fails fast with AI_OFF.
            val ai =
                aiClient
                    ?.takeIf { it.modelInfo().available }
                    ?: throw AiUnavailableException("AI_OFF", "AI is off. Choose a model provider in the app's AI settings.")
            val target = store.loadReview(baseRef, headRef)
            val sneak = buildSneak(target, baseRef, headRef)
            // An empty story list leaves the model nothing to write steps for, so the request
            // stops here before any diff is built.
            if (sneak.stories.isEmpty()) {
                throw ApiException(
                    "OVERVIEW_NOTHING",
                    "No story in this change changes what the code does: there is nothing to check by hand.",
                )
            }
            // Every path a chapter names, whether as a changed file, a symbol's file or a test,
            // merged into one set so a file named by several chapters appears once; the set goes
            // to buildFileDiffs with the review.
            val changedPaths =
                sneak.stories
                    .flatMap { it.chapters }
                    .flatMap { chapter ->
                        chapter.files.map { it.path } +
                            chapter.symbols.map { it.file } +
                            chapter.tests.map { it.path }
                    }.toSet()
            val allFiles = store.buildFileDiffs(baseRef, headRef, target.review, changedPaths)

            // Keys are file paths; paths that DiffPacker.isExcluded accepts are left out of the
            // prompt and out of the reply parsing below.
            val codeFiles = allFiles.filterKeys { !DiffPacker.isExcluded(it) }
            if (codeFiles.isEmpty()) {
                throw ApiException("OVERVIEW_NOTHING", "This range has no text diff to write steps from.")
            }

            // The set of files that hold at least one chapter symbol, passed to buildPrompt as its
            // second argument.
            val trustedFiles = sneak.stories.flatMap { it.chapters }.flatMap { chapter -> chapter.symbols.map { it.file } }.toSet()
            val index = DiffPacker.buildPrompt(codeFiles.values.toList(), trustedFiles)
            val range = rangeLabel(target)
            val chat =
                ChatRequest
                    .builder()
                    .messages(
                        SystemMessage.from(SneakStepsPrompt.systemPrompt),
                        UserMessage.from(SneakStepsPrompt.buildPrompt(range, sneak.stories, index)),
                    ).build()
            // The reply text may be null; orEmpty on the next line turns it into an empty string
            // before parsing.
            val response = callModel { ai.chatModel(ReviewSettings.LIGHT).chat(chat) }
            val parsed = SneakStepsPrompt.parseReply(response.aiMessage().text().orEmpty(), sneak.stories, codeFiles, index)
            // Overwrites any earlier steps for this root and repo; fetchSneak and later builds
            // read this entry.
            sneakCache["${target.root}|${target.repo}"] = CachedSneak(response.resolveModelName(ai), parsed.stepsByStory, parsed.notes)
            // Runs prepareReview a second time (the first was at the start) so the response
            // carries the steps just cached.
            buildSneak(target, baseRef, headRef)
        }

    override suspend fun fetchBriefingSnapshot(
        baseRef: String,
        headRef: String,
    ): ChangeBriefingResponse =
        withContext(Dispatchers.IO) {
            // Same availability check as the Sneak summary: no client, or one not reporting
            // available, ends in AI_OFF.
            val ai =
                aiClient
                    ?.takeIf { it.modelInfo().available }
                    ?: throw AiUnavailableException("AI_OFF", "AI is off. Choose a model provider in the app's AI settings.")
            val target = store.loadReview(baseRef, headRef)
            val briefing = buildChangeBriefing(target, baseRef, headRef)
            // Unlike the Sneak summary, no path set is passed here, so the call receives only the
            // range and the review.
            val allFiles = store.buildFileDiffs(baseRef, headRef, target.review)
            val codeFiles = allFiles.filterKeys { !DiffPacker.isExcluded(it) }
            if (codeFiles.isEmpty()) {
                throw ApiException("BRIEFING_NOTHING", "This range has no text diff to write captions from.")
            }
            // The second argument is the set of files listed by any behavior entry of the
            // briefing.
            val index = DiffPacker.buildPrompt(codeFiles.values.toList(), briefing.behavior.flatMap { it.files }.toSet())
            val range = rangeLabel(target)
            val chat =
                ChatRequest
                    .builder()
                    .messages(
                        SystemMessage.from(BriefingCaptions.systemPrompt),
                        UserMessage.from(BriefingCaptions.buildPrompt(range, briefing.stops, index)),
                    ).build()
            val response = callModel { ai.chatModel(ReviewSettings.LIGHT).chat(chat) }
            val report = BriefingCaptions.parseCaptions(response.aiMessage().text().orEmpty(), briefing.stops, codeFiles)
            // Captions come back keyed by stop id and are re-keyed by stopKey (case id, or group
            // and title), the key attachCaptions looks up on every later build.
            val stopById = briefing.stops.associateBy { it.id }
            val fresh =
                report.captions.entries.associate { (stopId, caption) ->
                    stopKey(stopById.getValue(stopId)) to caption
                }
            // Replaces earlier captions for this root and repo; the rebuild on the next line picks
            // them up.
            briefingCache["${target.root}|${target.repo}"] = CachedBriefing(response.resolveModelName(ai), fresh, report.warnings)
            buildChangeBriefing(target, baseRef, headRef)
        }

    /**
     * Compares the range's base and head for the diagram at [path]: every `.tf` file per side
     * for an infrastructure diagram, every `.sql` file per side for a database diagram. Other
     * kinds are rejected.
     */
    override suspend fun fetchDiagram(
        baseRef: String,
        headRef: String,
        kind: String,
        path: String,
    ): ChangeDiagramResponse =
        withContext(Dispatchers.IO) {
            // A review without a head sha is read from the working tree, passed to the loader as
            // "WORKTREE"; the base sha is required, and !! throws if it is null.
            val review = store.loadReview(baseRef, headRef).review
            val head = review.head.sha ?: "WORKTREE"
            val base = review.base.sha!!
            // Leading and trailing slashes are stripped, so "/infra/" and "infra" name the same
            // root.
            val root = path.trim('/')
            // Base files go first and head files second for both kinds; any other kind string
            // fails with DIAGRAM_KIND.
            when (kind) {
                "infrastructure" -> TerraformDiagramBuilder.buildChangeDiagram(
                    root,
                    diagramLoader.loadByExtension(base, ".tf"),
                    diagramLoader.loadByExtension(head, ".tf"),
                )

                "database" ->
                    SchemaDiffer.diffSchemas(
                        root,
                        diagramLoader.loadByExtension(base, ".sql"),
                        diagramLoader.loadByExtension(head, ".sql"),
                    )

                else ->
                    throw ApiException(
                        "DIAGRAM_KIND",
                        "Only infrastructure and database diagrams are compared across a range.",
                    )
            }
        }

    /**
     * Not wrapped in withContext itself; the IO switch happens inside fetchDiagram.
     */
    override suspend fun fetchDiagramMarkdown(
        baseRef: String,
        headRef: String,
        kind: String,
        path: String,
    ): DiagramMarkdownResponse {
        val diagram = fetchDiagram(baseRef, headRef, kind, path)
        return DiagramMarkdownResponse(ChangeDiagramRenderer.renderMarkdown(diagram))
    }

    /**
     * With base label "main" and head label "feature" this reads "main → feature"; without a head
     * sha the right side is "the working tree (uncommitted)".
     */
    private fun rangeLabel(target: ReviewTarget): String =
        "${target.review.base.label} → " +
            if (target.hasNoHeadSha) "the working tree (uncommitted)" else target.review.head.label

    /**
     * Recomputes the engine's view of a loaded review: the symbol changes of the first cases,
     * the calls between changed symbols, the change set and the data flow. Shared by the
     * briefing and the Sneak.
     */
    private suspend fun prepareReview(
        target: ReviewTarget,
        baseRef: String,
        headRef: String,
    ): PreparedReview {
        // The limit counts every case by index, quiet ones included: with 50 cases, a non-quiet
        // case at index 45 gets an empty list. Each kept case costs one sequential fetchCase call.
        val review = target.review
        val caseFindings =
            review.cases.mapIndexed { index, case ->
                // Symbol changes are loaded only for the first 40 cases that are not quiet
                if (index < 40 &&
                    case.kind != "quiet"
                ) {
                    CaseFindings(case, loadSymbolChanges(baseRef, headRef, case.id))
                } else {
                    CaseFindings(case, emptyList())
                }
            }

        // Outgoing calls from each changed symbol to the other changed symbols
        val changedSymbols =
            caseFindings
                .flatMap { it.findings }
                .mapNotNull { it.suggestion }
                .toSet()
        // Symbol ids come from each anchor's suggestion field. For a changed symbol A calling B
        // (changed), C (unchanged) and itself, A maps to {B}. A failed flowEdges lookup counts as
        // no edges, and symbols left with no callees are dropped.
        val callees =
            changedSymbols.associateWith { symbolId ->
                runCatching { workspace.flowEdges(symbolId, outgoing = true) }
                    .getOrDefault(emptyList())
                    .map { it.to }
                    .filter { it in changedSymbols && it != symbolId }
                    .toSet()
            }
                .filterValues { it.isNotEmpty() }

        // The ordered list from the change set also feeds the data-flow diagram. A root path
        // without a file name, such as "/", gives an empty root label.
        val changeSet = ReadingOrderBuilder.build(review.changedFiles, caseFindings, callees)
        val diagram =
            BriefingBuilder.buildBriefing(
                review.changedFiles,
                caseFindings,
                changeSet.ordered,
                callees,
                fileResolver(Path.of(target.root)),
                Path.of(target.root).fileName?.toString().orEmpty(),
            )
        return PreparedReview(caseFindings, callees, changeSet, diagram)
    }

    /**
     * Loads the symbol changes of one case. A failed fetch yields none; a cancelled
     * coroutine still stops here.
     */
    private suspend fun loadSymbolChanges(
        baseRef: String,
        headRef: String,
        caseId: String,
    ): List<ReviewAnchor> {
        // runCatching also catches CancellationException; ensureActive rethrows only when this
        // coroutine itself is cancelled. Any other failure, or a cancellation from elsewhere while
        // still active, yields no changes.
        val result = runCatching { client.fetchCase(baseRef, headRef, caseId) }
        result.exceptionOrNull()?.let { error ->
            if (error is CancellationException) {
                coroutineContext.ensureActive()
            }
        }
        val case = result.getOrNull()
        // ReviewAnchor fields carry other data here: filePath holds the dotted symbol, text the
        // file, suggestion the symbol id, endLine the callers and severity the base file.
        // prepareReview relies on suggestion holding the symbol id.
        return (case?.changes ?: emptyList()).map { s ->
            val symbol = listOf(s.owner, s.name).filter { it.isNotEmpty() }.joinToString(".")
            ReviewAnchor(
                filePath = symbol,
                text = s.file,
                startLine = s.head?.startLine ?: s.base?.startLine,
                suggestion = s.symbolId,
                endLine = s.callers,
                labels = s.findings.map { it.code }.toSet(),
                category = if (s.base == null) "added" else if (s.head == null) "removed" else "changed",
                fromSide = s.base,
                toSide = s.head,
                severity = s.baseFile,
                evidence = s.findings.map { it.title },
                reviewFindings = s.findings,
            )
        }
    }

    /** Lines on the base side that the file's edits touch. */
    internal fun collectBaseLines(file: ChangedFile): List<String> =
        file.hunks.flatMap { hunk ->
            hunk.edits.flatMap { edit ->
                (0 until edit.baseLines).mapNotNull { offset ->
                    file.baseText.getOrNull(edit.baseStart - 1 + offset)
                }
            }
        }

    /** Lines on the head side that the file's edits touch. */
    internal fun collectHeadLines(file: ChangedFile): List<String> =
        file.hunks.flatMap { hunk ->
            hunk.edits.flatMap { edit ->
                (0 until edit.headLines).mapNotNull { offset ->
                    file.headText.getOrNull(edit.headStart - 1 + offset)
                }
            }
        }

    /**
     * Each call redoes the whole engine pass and only reads the caption cache, never writing it.
     */
    private suspend fun buildChangeBriefing(
        target: ReviewTarget,
        baseRef: String,
        headRef: String,
    ): ChangeBriefingResponse {
        val review = target.review
        val prepared = prepareReview(target, baseRef, headRef)
        val changeSet = prepared.changeSet
        val diagram = prepared.diagram
        val diagramChoices = listDiagramChoices(target, changeSet)
        // Without cached captions, summary is null, intake is empty and no stop gets a caption.
        val cached = briefingCache["${target.root}|${target.repo}"]
        return ChangeBriefingResponse(
            owner = baseRef,
            repo = headRef,
            casesReady = review.casesReady,
            stops = attachCaptions(changeSet.stops, cached),
            behavior = changeSet.behaviors,
            changedFiles = review.changedFiles.size,
            unplaced = changeSet.unlisted,
            diagramChoices = diagramChoices,
            summary = cached?.model,
            intake = cached?.notes.orEmpty(),
            diagram = diagram.summary,
            dataFlow = diagram.groups,
            dataFlowChanged = diagram.changeIds,
            dataFlowCalls = diagram.calls,
        )
    }

    /**
     * Puts each cached caption on its stop, as long as the caption's anchor file is still one
     * of the stop's files.
     */
    private fun attachCaptions(
        stops: List<BriefingStop>,
        cached: CachedBriefing?,
    ): List<BriefingStop> =
        stops.map { stop ->
            val ref =
                cached?.captions?.get(stopKey(stop))
                    ?.takeIf { ref -> stop.files.any { it.path == ref.location.file } }
            // A caption whose anchor file has left the stop, for example after new commits, is
            // dropped rather than shown on the wrong code.
            if (ref == null) stop else stop.copy(caption = ref.caption, anchor = ref.location)
        }

    /**
     * Stops without a case id share a key when group and title match: group "docs" with title
     * "README" gives "docs:README" for each such stop.
     */
    private fun stopKey(stop: BriefingStop): String = stop.caseId ?: "${stop.group}:${stop.title}"

    /**
     * Prefers the name in the response metadata when it is not blank, then the configured light
     * model, then the general model.
     */
    private fun ChatResponse.resolveModelName(ai: AiClient): String =
        metadata()?.modelName()?.takeIf { it.isNotBlank() }
            ?: ai.modelInfo().lightModel
            ?: ai.modelInfo().model

    /**
     * Composes the Sneak from the same engine pass as the briefing. The changed files are
     * diffed only when first asked for, and a chapter's test commands are resolved on demand.
     */
    private suspend fun buildSneak(
        target: ReviewTarget,
        baseRef: String,
        headRef: String,
    ): SneakResponse {
        val prepared = prepareReview(target, baseRef, headRef)
        val cached = briefingCache["${target.root}|${target.repo}"]
        // Only stops with both a case id and an attached caption are kept, keyed by case id; the
        // filter ensures the !! below holds.
        val stopByCase =
            attachCaptions(prepared.changeSet.stops, cached)
                .filter { it.caseId != null && it.caption != null }
                .associateBy { it.caseId!! }
        // This lookup diffs the files at most once per buildSneak call. If buildFileDiffs
        // throws, nothing is stored and the next call tries again.
        val files = ChangedFileLookup(this, baseRef, headRef, target, prepared)
        val cachedSneak = sneakCache["${target.root}|${target.repo}"]
        // One request per build, rooted at the review root with an empty list, reused for every
        // chapter's command lookup.
        val request = TestRequest(Path.of(target.root), emptyList())
        // Toolchain ids mapped to display labels; a command whose toolchain is not listed keeps
        // the raw id as its name.
        val names = testRunner.listItems().associate { it.id to it.label }

        val review = target.review
        val payload =
            BriefingPayload(
                baseRef = baseRef,
                headRef = headRef,
                casesReady = review.casesReady,
                changedFiles = review.changedFiles,
                casesReviewed = prepared.cases,
                ordered = prepared.changeSet.ordered,
                changes = prepared.diagram.groups.flatMap { it.changes },
                callees = prepared.dependencies,
                stopByCase = stopByCase,
                captionModel = cached?.model,
                loadFiles = files::loadFiles,
                responder = files::editedLines,
                choices = listDiagramChoices(target, prepared.changeSet),
                steps = cachedSneak?.steps.orEmpty(),
                stepsNotes = cachedSneak?.notes.orEmpty(),
                stepsModel = cachedSneak?.model,
                testCommands = { chapterFiles ->
                    if (chapterFiles.isEmpty()) {
                        // A chapter with no files skips resolveCommands entirely.
                        emptyList()
                    } else {
                        testRunner.resolveCommands(request, chapterFiles).map { command ->
                            SneakCommand(names[command.toolchain] ?: command.toolchain, command.line)
                        }
                    }
                },
            )
        // BriefingAgent composes the response and calls back into loadFiles, editedLines and
        // testCommands as it needs them.
        return BriefingAgent.run(payload)
    }

    private suspend fun listDiagramChoices(
        target: ReviewTarget,
        changeSet: ReadingOrderBuilder.BriefingResult,
    ): List<DiagramChoice> {
        val review = target.review
        // Same side rules as fetchDiagram: "WORKTREE" without a head sha, and a base sha is
        // required.
        val head = review.head.sha ?: "WORKTREE"
        val base = review.base.sha!!
        // Pairs are ordered head first, base second, the reverse of the argument order in
        // fetchDiagram. The `.tf` test here is case-sensitive, while the `.sql` test below ignores
        // case.
        val tfPairs =
            if (review.changedFiles.any { it.path.endsWith(".tf") }) {
                diagramLoader.loadByExtension(head, ".tf") to diagramLoader.loadByExtension(base, ".tf")
            } else {
                // Without a changed file of that kind, nothing is loaded and both sides are empty
                // maps.
                EMPTY_MAPS
            }
        val sqlPairs =
            review.changedFiles
                .filter { it.path.endsWith(".sql", ignoreCase = true) }
                .takeIf { it.isNotEmpty() }
                ?.let { diagramLoader.loadByExtension(head, ".sql") to diagramLoader.loadByExtension(base, ".sql") }
                ?: EMPTY_MAPS
        val headSchemas = SchemaDiffer.createManager(sqlPairs.first)
        val baseSchemas = SchemaDiffer.createManager(sqlPairs.second)
        // Each changed `.sql` path is looked up in the head schema first, then the base, so a
        // table that exists only in the base is still found.
        val schemaTables =
            review.changedFiles
                .filter { it.path.endsWith(".sql", ignoreCase = true) }
                .associate { it.path to (headSchemas.findTable(it.path) ?: baseSchemas.findTable(it.path)) }
        // terraformScope parses the head files and, on a miss, the base files on every lookup,
        // since no parse result is kept between calls.
        return DiagramBuilder.buildChoices(
            changes = review.changedFiles,
            functions = changeSet.ordered,
            terraformScope = { path -> TerraformDiagramBuilder.parseFiles(tfPairs.first).lookup(path) ?: TerraformDiagramBuilder.parseFiles(tfPairs.second).lookup(path) },
            sqlScope = { path -> schemaTables[path] },
        )
    }

    /** Maps a changed file to the nearest enclosing directory that holds a module marker file. */
    private fun fileResolver(root: Path): (String) -> String {
        // One memo per resolver, so it is shared by every file that buildBriefing resolves in a
        // single pass and discarded afterwards.
        val memo = HashMap<String, String>()
        // "a/b/c.kt" starts the search at "a/b"; a top-level "c.kt" starts at the root, "".
        return { file -> moduleDirOf(memo, root, file.substringBeforeLast('/', "")) }
    }

    /**
     * Walks up one directory at a time and memoizes every directory it passes. If only "a" has a
     * marker, "a/b" gives "a", and the memo then holds both "a/b" and "a". When no directory up to
     * the root has a marker, the result is "".
     */
    private fun moduleDirOf(
        memo: HashMap<String, String>,
        root: Path,
        dir: String,
    ): String =
        memo.getOrPut(dir) {
            when {
                PathRules.moduleMarkers().any { Files.isRegularFile(root.resolve(dir).resolve(it)) } -> dir
                dir.isEmpty() -> ""
                else -> moduleDirOf(memo, root, dir.substringBeforeLast('/', ""))
            }
        }

    /**
     * One engine pass over a loaded review: the cases with their symbol changes, the calls
     * between changed symbols, the change set and the data flow.
     */
    internal class PreparedReview(
        val cases: List<CaseFindings>,
        val dependencies: Map<String, Set<String>>,
        val changeSet: ReadingOrderBuilder.BriefingResult,
        val diagram: BriefingBuilder.BriefingResult,
    )

    companion object {
        /**
         * One shared pair of empty maps used when a range changes no `.tf` or `.sql` files.
         */
        private val EMPTY_MAPS: Pair<Map<String, String>, Map<String, String>> = emptyMap<String, String>() to emptyMap()
    }
}

/**
 * Captions last written for a loaded review: the model's name, the caption anchors by
 * stop key, and the notes on the captions the reply lost.
 */
internal class CachedBriefing(
    val model: String,
    val captions: Map<String, CodeLocationRef>,
    val notes: List<String>,
)

/**
 * Steps last written for a loaded review: the model's name, the steps by story key, and the
 * notes on the steps the reply lost.
 */
internal class CachedSneak(
    val model: String,
    val steps: Map<String, List<SneakStep>>,
    val notes: List<String>,
)
