/*
 * Gathers everything a draft review needs into one plan. createPlan fetches the review's cases,
 * falling back to the target's own review, then fetches replies for the first few live cases,
 * stored threads, per-file diffs and, for a full review, an overall summary, and hands them all to
 * the constructor. The constructor then derives a heading, the set of changed files, id-to-title
 * maps and notes for excluded files. A non-null scope set narrows the cases and threads and drops
 * the summary and requirements. buildRequest turns only the non-excluded diffs into an analysis
 * request over a supplied RuleSet.
 */
package app.review

import com.altatix.assistant.chat.ReviewThread
import com.altatix.client.request.DraftReviewRequest
import com.altatix.client.request.ReviewChecklist
import com.altatix.client.response.ReviewCaseSummary
import com.altatix.client.response.ReviewRequirement
import com.altatix.codereview.reviewer.ReviewLens
import com.altatix.codereview.reviewer.ReviewPersona
import com.altatix.codereview.reviewer.Strictness
import com.altatix.codereview.rule.ReviewRule
import java.nio.file.Path

/** The gathered inputs to a review run, with derived views. */
class ReviewPlan internal constructor(
    val base: String,
    val head: String,
    val context: ReviewTarget,
    /** The files a scoped review was asked about; null for a full review. */
    val scopeFiles: Set<String>?,
    val caseSummaries: List<ReviewCaseSummary>,
    val cases: List<CaseWithLocations>,
    val threads: List<ReviewThread>,
    val fileDiffs: Map<String, ChangedFile>,
    val summary: String?,
    val strictness: Strictness,
    val personas: List<ReviewPersona>,
    val lenses: List<ReviewLens>,
    val focus: String?,
    val rules: List<ReviewRule>,
    val requirements: List<ReviewRequirement>,
    val checklist: ReviewChecklist?,
) {
    /**
     * With base label main, head label feature and scope {a.kt, b.kt}, this yields "main →
     * feature. Review only a.kt, b.kt; the rest of the change is reviewed separately."
     */
    val title: String = buildString {
        append(context.review.base.label).append(" → ")
        append(if (context.hasNoHeadSha) "the working tree (uncommitted)" else context.review.head.label)
        if (scopeFiles != null) append(". Review only ").append(scopeFiles.joinToString())
            .append("; the rest of the change is reviewed separately.")
    }

    /** Every file touched by a case summary. */
    val changedFiles: Set<String> = caseSummaries.flatMap { it.files }.toSet()
    /**
     * associate keeps the last pair when ids repeat, so a duplicated id maps to its later title.
     */
    val caseTitles = caseSummaries.associate { it.id to it.title }
    /**
     * A thread is titled by the first 120 characters of its first question, or "thread" when it
     * has no exchanges or that question is null.
     */
    val threadTitles = threads.associate { t ->
        t.conversationId to (t.exchanges.firstOrNull()?.question?.take(120) ?: "thread")
    }
    val ruleTitles = rules.associate { it.id to it.title }

    /** Notes for the excluded files among the diffs. */
    val skippedFileNotes: List<String> =
        fileDiffs.keys.filter(DiffPacker::isExcluded).map(DiffPacker::skippedNote)

    /** The analysis request over the changed files that are not excluded. */
    fun buildRequest(source: RuleSet): AnalysisRequest = AnalysisRequest(
        changedLines = fileDiffs.values
            .filter { !DiffPacker.isExcluded(it.path) }
            .map(ChangedLinesMapper::toChangedLines),
        repoPath = Path.of(context.owner),
        fileSource = source,
        headSha = context.review.head.sha ?: "WORKTREE",
        repository = context.review.repository,
    )

    companion object {
        /** Gathers the cases, threads and diffs for a draft review and builds its plan. */
        suspend fun createPlan(
            request: DraftReviewRequest,
            target: ReviewTarget,
            client: ReviewClient,
            service: ReviewService,
            threads: ThreadStore?,
            settings: ReviewSettings,
            ruleSelector: (Collection<String>) -> List<ReviewRule>,
        ): ReviewPlan {
            val (base, head) = request.base to request.head
            // Falls back to the target's own review when the fetch yields nothing.
            val response = callSuspending { client.fetchReview(base, head) } ?: target.review
            // An empty file list becomes null, which the rest of the method treats as a full
            // review.
            val scopeFiles = request.files.distinct().takeIf { it.isNotEmpty() }?.toSet()

            // Non-quiet cases, narrowed to the scope when there is one.
            val live = response.cases.filter { case ->
                case.kind != "quiet" && (scopeFiles == null || case.files.any { it in scopeFiles })
            }
            // Only the first cases get a detailed reply.
            val detailed = live.take(8).toSet()
            // With 40 live cases, the first 8 get a fetched reply, the next 22 get null text and
            // no locations, and the last 10 are left out. caseSummaries still keeps every fetched
            // case, quiet ones included.
            val cases = live.take(30).map { summary ->
                val reply = if (summary in detailed) {
                    callSuspending { client.fetchReply(base, head, summary.id) }
                } else {
                    null
                }
                CaseWithLocations(summary, reply?.text, reply?.locations.orEmpty())
            }
            // These ids let a thread outside the scoped files still be kept when it belongs to an
            // included case.
            val caseIds = cases.map { it.caseSummary.id }.toSet()

            // Without a thread store the list is empty.
            val scopedThreads = threads?.fetchThreads(target.owner, base, head).orEmpty().filter { thread ->
                scopeFiles == null || thread.file in scopeFiles || thread.caseId in caseIds
            }

            val fileDiffs = service.buildFileDiffs(base, head, target.review, scopeFiles)
            // Failing here stops the run before the summary is fetched.
            if (fileDiffs.isEmpty()) {
                throw ApiException("DRAFT_NOTHING", "That file has no text diff in this range to review.")
            }

            // A scoped review gets no overall summary.
            val summary = if (scopeFiles != null) {
                null
            } else {
                // A null case id asks for the overall reply; the summary stays null when that
                // fetch yields nothing.
                callSuspending { client.fetchReply(base, head, null)?.text }
            }

            // Rules are chosen from the non-excluded diff paths only, and requirements apply only
            // to a full review.
            return ReviewPlan(
                base = base,
                head = head,
                context = target,
                scopeFiles = scopeFiles,
                caseSummaries = response.cases,
                cases = cases,
                threads = scopedThreads,
                fileDiffs = fileDiffs,
                summary = summary,
                strictness = Strictness.parse(request.strictness),
                personas = settings.personaProvider.findPersonas(request.personas),
                lenses = settings.lensProvider.findLenses(request.lenses),
                focus = request.focus,
                rules = ruleSelector(fileDiffs.keys.filter { !DiffPacker.isExcluded(it) }),
                requirements = if (scopeFiles == null) request.requirements else emptyList(),
                checklist = request.checklist,
            )
        }
    }
}
