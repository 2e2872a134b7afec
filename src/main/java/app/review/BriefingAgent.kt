package app.review

import com.altatix.client.response.BriefingChange
import com.altatix.client.response.FileChange
import com.altatix.client.response.SneakArea
import com.altatix.client.response.SneakCase
import com.altatix.client.response.SneakChapter
import com.altatix.client.response.SneakChecks
import com.altatix.client.response.SneakFile
import com.altatix.client.response.SneakResponse
import com.altatix.client.response.SneakStory
import com.altatix.client.response.SneakSymbol
import com.altatix.client.response.SneakTestFile
import com.altatix.client.response.SneakTesting
import com.altatix.codereview.briefing.ChangeArea
import com.altatix.codereview.briefing.FileKind

/**
 * Remembers the briefings already asked for, keyed by a string, and puts the
 * parts of a briefing in order.
 */
class BriefingAgent {

    /** Answers each key through [payload]'s responder once; later calls for it read [briefings]. A key with no reply is asked again. */
    fun cachedLookup(
        briefings: HashMap<String, BriefingReply?>,
        payload: BriefingPayload,
    ): suspend (String) -> BriefingReply? = { key ->
        briefings.getOrPut(key) { payload.responder(key) }
    }

    /** Highest rank first. */
    fun byRank(changes: List<BriefingChange>): List<BriefingChange> =
        changes.sortedByDescending { it.rank }

    /** Cases in the order their kinds take in [kindOrder]; kinds it does not name come last. */
    fun byKind(cases: List<SneakCase>, kindOrder: List<String>): List<SneakCase> =
        cases.sortedBy { kindOrder.indexOf(it.kind).let { index -> if (index < 0) kindOrder.size else index } }

    /** Most changed first. */
    fun byChangeSize(areas: List<SneakArea>): List<SneakArea> =
        areas.sortedByDescending { it.added + it.removed }

    companion object {
        /** Kinds of the cases to try, most telling first: the tags of a change, then its status. */
        private val CASE_KINDS = listOf("contract", "security", "errors", "logic", "data", "removed", "changed", "added")

        /**
         * The key a story's steps are kept under: its title and the files of its chapters, so the
         * same story of a rebuilt Sneak finds them again whatever letter it gets.
         */
        fun storyKey(story: SneakStory): String =
            story.title + "|" + story.chapters.flatMap { chapter -> chapter.files.map { it.path } }.distinct().sorted().joinToString(",")

        /**
         * Composes the Sneak: each behavior case that no earlier story reaches starts a story, told
         * as chapters from where it starts down the calls it makes to the other changed cases. Each
         * chapter carries its files, changed functions, tests and test commands; each story the
         * cases to try, the tests that changed with it and the model's steps. Files and cases
         * outside every story get a glance, and those that need a look become questions.
         */
        suspend fun run(payload: BriefingPayload): SneakResponse {
            val agent = BriefingAgent()
            val kindOf = payload.fileKindResolver
            val byPath = payload.changedFiles.associateBy { it.path }
            val lookup = agent.cachedLookup(HashMap(), payload)
            val changesByCase = payload.changes.groupBy { it.caseId }

            // Which ordered case owns each changed symbol, and the cases each case calls.
            val caseBySymbol = HashMap<String, CaseFindings>()
            payload.ordered.forEach { case -> case.findings.forEach { f -> f.suggestion?.let { caseBySymbol.putIfAbsent(it, case) } } }
            val order = payload.ordered.withIndex().associate { it.value to it.index }
            val callsOf = payload.ordered.associateWith { case ->
                case.findings.mapNotNull { it.suggestion }
                    .flatMap { payload.callees[it].orEmpty() }
                    .mapNotNull { caseBySymbol[it] }
                    .filter { it !== case }
                    .distinct()
                    .sortedBy { order.getValue(it) }
            }

            val placed = HashSet<CaseFindings>()
            val stories = mutableListOf<SneakStory>()
            for (root in payload.ordered) {
                if (!placed.add(root)) continue
                // Depth first from the root: a case is told once, under the first chapter that calls it.
                val told = mutableListOf<Pair<CaseFindings, Int>>()
                val stack = ArrayDeque(listOf(root to 0))
                while (stack.isNotEmpty()) {
                    val (case, depth) = stack.removeLast()
                    told += case to depth
                    callsOf[case].orEmpty().filter { placed.add(it) }.asReversed().forEach { stack.addLast(it to depth + 1) }
                }
                val chapters = told.mapIndexed { i, (case, depth) ->
                    chapterOf(case, i + 1, depth, payload, agent, byPath, changesByCase, lookup)
                }
                val storyChanges = told.flatMap { (case, _) -> changesByCase[case.summary.id].orEmpty() }.filter { it.kind == "code" }
                val cases = agent.byKind(
                    storyChanges.flatMap { change ->
                        change.evidence.distinct().map { SneakCase(change.tags.firstOrNull() ?: change.status, change.symbol, it) }
                    }.distinct(),
                    CASE_KINDS,
                ).take(12)
                val tests = chapters.flatMap { it.tests }.distinctBy { it.path }
                val story = SneakStory(
                    id = storyId(stories.size),
                    title = root.summary.title,
                    chapters = chapters,
                    checks = SneakChecks(
                        cases = cases,
                        tests = tests,
                        questions = if (tests.isEmpty()) listOf("No test changed with this story: which test shows it still works?") else emptyList(),
                    ),
                )
                stories += story.copy(steps = payload.steps[storyKey(story)].orEmpty())
            }

            // What the stories do not tell: cases left out of the reading order, then files.
            val told = stories.flatMap { it.chapters }.flatMap { chapter ->
                chapter.files.map { it.path } + chapter.symbols.map { it.file } + chapter.tests.map { it.path }
            }.toSet()
            val quiet = payload.casesReviewed.filter { it.summary.kind == "quiet" }.flatMap { it.summary.files }.toSet()
            val questions = mutableListOf<String>()
            val testQuestions = mutableListOf<String>()
            val glanced = HashSet<String>()
            payload.casesReviewed
                .filter { it.summary.kind != "quiet" && it !in placed }
                .forEach { case ->
                    val files = case.summary.files.filter { it in byPath && it !in told }
                    val first = files.firstOrNull() ?: return@forEach
                    glanced += files
                    val verdict = ChangeArea.classify(first, kindOf(first)).glanceChapter(case.summary.title)
                    if (!verdict.success) questions += "Look at ${case.summary.title} (${files.joinToString()}): ${verdict.message}."
                }
            var outside = 0
            for (file in payload.changedFiles) {
                if (file.path in told) continue
                outside++
                if (file.path in glanced) continue
                val area = ChangeArea.classify(file.path, kindOf(file.path))
                val verdict = area.glanceFile(file, file.path in quiet)
                if (verdict.success) continue
                if (area == ChangeArea.TEST) {
                    testQuestions += "${file.path}: ${verdict.message}. What does it check now?"
                } else {
                    questions += "Look at ${file.path} (${area.label}): ${verdict.message}."
                }
            }

            val allChapters = stories.flatMap { it.chapters }
            val labels = allChapters.flatMap { it.commands }.map { it.label }.distinct()
            val testFiles = payload.changedFiles.count { kindOf(it.path) == FileKind.TEST }
            val testing = SneakTesting(
                detail = buildString {
                    append("${plural(testFiles, "test file")} changed.")
                    if (labels.isNotEmpty()) {
                        append(" Tests run with ${labels.joinToString()}: ")
                        append("${allChapters.count { it.commands.isNotEmpty() }} of ${plural(allChapters.size, "chapter")} list a command.")
                    } else if (allChapters.isNotEmpty()) {
                        append(" No toolchain was found that runs the tests of the changed files.")
                    }
                },
                questions = testQuestions,
            )

            val areas = agent.byChangeSize(
                payload.changedFiles
                    .groupBy { ChangeArea.classify(it.path, kindOf(it.path)).label }
                    .map { (name, files) -> SneakArea(name, files.sumOf { it.added }, files.sumOf { it.removed }) },
            )
            val detail = buildString {
                append("${plural(stories.size, "story", "stories")} over ${plural(payload.changedFiles.size, "changed file")}.")
                if (!payload.casesReady) append(" The engine is still listing this change's cases, so the stories may be incomplete.")
                if (areas.isNotEmpty()) append(" Largest areas: ${areas.take(3).joinToString { "${it.name} (+${it.added} −${it.removed})" }}.")
                if (outside > 0) append(" ${plural(outside, "file")} outside the stories; ${questions.size + testQuestions.size} need a look.")
                val diagrams = payload.choices.filter { it.kind != "none" }.map { it.title ?: it.kind }
                if (diagrams.isNotEmpty()) append(" Diagrams worth opening: ${diagrams.joinToString()}.")
                payload.captionModel?.let { append(" Captions by $it.") }
            }

            return SneakResponse(
                stories = stories,
                testing = testing,
                detail = detail,
                questions = questions,
                model = payload.stepsModel,
                notes = payload.stepsNotes,
            )
        }

        private suspend fun chapterOf(
            case: CaseFindings,
            number: Int,
            depth: Int,
            payload: BriefingPayload,
            agent: BriefingAgent,
            byPath: Map<String, FileChange>,
            changesByCase: Map<String, List<BriefingChange>>,
            lookup: suspend (String) -> BriefingReply?,
        ): SneakChapter {
            val kindOf = payload.fileKindResolver
            val files = case.summary.files.filter { it in byPath }
            val code = files.filter { kindOf(it) != FileKind.TEST }
            val changes = changesByCase[case.summary.id].orEmpty()
            val symbols = agent.byRank(changes.filter { it.kind == "code" })
            // Changed tests that call one of the chapter's changed functions belong to it too.
            val ids = changes.mapNotNull { it.symbolId }.toSet()
            val callers = payload.changes.filter { it.kind == "test" && payload.callees[it.symbolId].orEmpty().any { id -> id in ids } }
            val tests = (files.filter { kindOf(it) == FileKind.TEST } + changes.filter { it.kind == "test" }.map { it.file } + callers.map { it.file }).distinct()
            val main = symbols.firstOrNull()?.file ?: code.firstOrNull() ?: files.firstOrNull()
            // The lines the main file's edits touch, head side first: a removed file has only base lines.
            val excerpt = main?.let { lookup(it) }?.let { reply ->
                reply.headLines.ifEmpty { reply.baseLines }.map { it.trimEnd() }.filter { it.isNotBlank() }.take(6)
            }?.takeIf { it.isNotEmpty() }?.joinToString("\n")
            val reasons = case.summary.reasons.joinToString("; ") { r -> r.label + if (r.detail.isBlank()) "" else " (${r.detail})" }
            return SneakChapter(
                number = number,
                title = case.summary.title,
                area = main?.let { ChangeArea.classify(it, kindOf(it)).label } ?: ChangeArea.BACKEND.label,
                depth = depth,
                files = code.map { SneakFile(it) },
                symbols = symbols.map { SneakSymbol(it.symbol, it.status, it.file) },
                tests = tests.map { SneakTestFile(it) },
                excerpt = excerpt,
                detail = payload.stopByCase[case.summary.id]?.caption ?: reasons.ifEmpty { null },
                questions = symbols.filter { (it.callers ?: 0) > 0 }.map {
                    "${plural(it.callers!!, "call site")} outside this change reach ${it.symbol}: do they still get what they expect?"
                },
                commands = payload.testCommands(code + tests),
            )
        }

        /** A, B, … Z, then A2, B2, …. */
        private fun storyId(index: Int): String =
            ('A' + index % 26).toString() + if (index >= 26) (index / 26 + 1).toString() else ""

        private fun plural(count: Int, one: String, many: String = one + "s"): String =
            "$count ${if (count == 1) one else many}"
    }
}
