/*
 * Implements DraftClient as a single entry point that wires the review collaborators together and
 * forwards each call to one of them. DraftManager is built first and shared by the response
 * builder, the reviewer, the draft service and the run service. One Mutex is shared by
 * DraftReviewer and ReviewDraftService. Submitting a draft goes through a fixed sequence: check
 * that AI is available, load the review, start the draft, build the response, then hand the review
 * work to manager.runDraft. Evidence posting goes through swappable function fields, which start
 * as inert defaults and are replaced by setEvidenceProviders.
 */
package app.review

import com.altatix.client.request.DraftCommentAddRequest
import com.altatix.client.request.DraftCommentUpdateRequest
import com.altatix.client.request.DraftReviewRequest
import com.altatix.client.request.DraftSummaryRequest
import com.altatix.client.request.PostReviewRequest
import com.altatix.client.response.DraftLogLine
import com.altatix.client.response.DraftProgressResponse
import com.altatix.client.response.PostedReviewResponse
import com.altatix.client.response.ReviewDraftResponse
import com.altatix.client.response.ReviewHistoryEntryResponse
import com.altatix.client.response.ModelGroupResponse
import com.altatix.client.response.ReviewOptionsResponse
import com.altatix.client.response.ReviewRunResponse
import com.altatix.client.response.ReviewedRangeResponse
import com.altatix.client.response.SneakResponse
import com.altatix.codereview.draft.ActiveDraftSnapshot
import com.altatix.codereview.draft.evidence.EvidenceMarkdown
import com.altatix.codereview.github.EvidenceBranch
import com.altatix.codereview.reviewer.Strictness
import com.altatix.codereview.rule.ReviewRule
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.sync.Mutex
import java.util.concurrent.CancellationException

/** Review draft operations, delegating to the draft, history and run services. */
class DraftService(
    private val source: ReviewService,
    private val client: ReviewClient,
    private val aiClient: AiClient,
    logger: Logger?,
    store: ReviewStore,
    publisher: ReviewPublisher,
    agentRunner: AgentRunner,
    private val settings: ReviewSettings,
    rules: (Collection<String>) -> List<ReviewRule>,
    fileSource: (String) -> RuleSet,
    sneakFetcher: suspend (String, String) -> SneakResponse,
) : DraftClient {
    /**
     * This must be built first, because responses, draftService and runService all take
     * it as a dependency.
     */
    private val manager = DraftManager(store, aiClient, settings)
    /**
     * The builder reads through the same store and manager as the services below, so its responses
     * show their writes and their jobs.
     */
    private val responses = DraftResponseBuilder(source, store, manager, settings)
    /**
     * The same mutex is passed to both DraftReviewer and ReviewDraftService, so their guarded
     * sections exclude each other.
     */
    private val mutex = Mutex()
    /**
     * The reviewer gets the same source, client, store and settings as the other services,
     * together with the rule and file lookups passed into this class.
     */
    private val reviewer = DraftReviewer(
        source, client, aiClient, logger, store, agentRunner, settings,
        rules, fileSource, sneakFetcher, mutex,
    )
    /**
     * Until setEvidenceProviders is called, evidence text is empty, no branch files are listed and
     * sending is refused with a "start" result.
     */
    private var evidenceTextProvider: suspend (String, String, EvidenceMarkdown.Choice) -> String = { _, _, _ -> "" }
    private var branchProvider: suspend (String, String, List<String>) -> List<EvidenceBranch.FileEntry> = { _, _, _ -> emptyList() }
    private var evidenceSender: suspend (PostReviewRequest, String, List<EvidenceBranch.FileEntry>) -> EvidenceBranch.Result =
        { _, _, _ -> EvidenceBranch.Refused("start", "Sending files is not set up.") }
    /**
     * The lambdas read the provider fields on each call instead of capturing them here, so a later
     * setEvidenceProviders call also reaches this EvidencePoster.
     */
    private val draftService = ReviewDraftService(
        source, store, publisher, manager, responses, settings, mutex,
        EvidencePoster(
            { base, head, choice -> evidenceTextProvider(base, head, choice) },
            { base, head, files -> branchProvider(base, head, files) },
            { request, name, entries -> evidenceSender(request, name, entries) },
        ),
    )
    /**
     * The run service needs only source, the shared manager and settings.
     */
    private val runService = ReviewRunService(source, manager, settings)

    /** Replaces the functions that supply evidence text, evidence branch files and evidence posting. */
    fun setEvidenceProviders(
        textProvider: suspend (String, String, EvidenceMarkdown.Choice) -> String,
        branch: suspend (String, String, List<String>) -> List<EvidenceBranch.FileEntry>,
        sender: suspend (PostReviewRequest, String, List<EvidenceBranch.FileEntry>) -> EvidenceBranch.Result,
    ) {
        // The three fields are replaced together, and EvidencePoster picks up the new ones on its
        // next call.
        evidenceTextProvider = textProvider
        branchProvider = branch
        evidenceSender = sender
    }

    /**
     * Run listing, lookup and the calls that follow go straight to runService or draftService with
     * their arguments unchanged.
     */
    override suspend fun fetchReviewRuns(base: String, head: String): List<ReviewRunResponse> =
        runService.listRuns(base, head)

    override suspend fun fetchReviewRun(base: String, head: String, runId: String): ReviewRunResponse? =
        runService.getRun(base, head, runId)

    override suspend fun fetchRunsForRange(base: String, head: String, runId: String): List<ReviewRunResponse> =
        runService.deleteRun(base, head, runId)

    override suspend fun appendDraftLog(base: String, head: String, testState: String, lines: List<DraftLogLine>) {
        runService.saveTestResult(base, head, testState, lines)
    }

    override suspend fun clearDraftEntries(base: String, head: String, testedNotes: String, pleaseVerify: List<String>) {
        draftService.mergeSummary(base, head, testedNotes, pleaseVerify)
    }

    /**
     * When there is no workspace path, there are no active drafts to report.
     */
    override fun getActiveDrafts(): List<ActiveDraftSnapshot> =
        source.getWorkspacePath()?.let(manager::activeDrafts) ?: emptyList()

    /**
     * Passes the manager's revision flow through unchanged.
     */
    override fun watchDraftCount(): Flow<Long> = manager.revisionFlow()

    /**
     * loadReview turns base and head into the target. respond is called without a snapshot, so it
     * reads the store and any running job.
     */
    override suspend fun fetchDraftReview(base: String, head: String): ReviewDraftResponse? {
        val reference = source.loadReview(base, head)
        return responses.respond(reference, base, head)
    }

    /**
     * The flow is cold, so loadReview runs again each time the flow is collected, and not when the
     * flow is created.
     */
    override fun watchDraftProgress(base: String, head: String): Flow<DraftProgressResponse?> = flow {
        val reference = source.loadReview(base, head)
        // Every value the manager's progress flow emits for this target is passed on to the
        // collector.
        emitAll(manager.progressFlow(reference))
    }

    /**
     * Both base and head must be given before changed files are fetched. Otherwise personas are
     * suggested from no files.
     */
    override suspend fun fetchReviewOptions(base: String?, head: String?): ReviewOptionsResponse {
        // Fall back to no files when the review cannot be fetched.
        val files = if (base != null && head != null) {
            // runCatching also catches cancellation. ensureActive rethrows it only when this
            // coroutine is cancelled. A cancellation from any other source falls back to the empty
            // list.
            runCatching { client.fetchReview(base, head).changedFiles.map { it.path } }
                .onFailure { if (it is CancellationException) currentCoroutineContext().ensureActive() }
                .getOrDefault(emptyList())
        } else {
            emptyList()
        }
        // Personas are chosen from the changed files that DiffPacker does not exclude. models
        // holds one group for the current provider, and a null light model is dropped, e.g. only
        // the main model is listed.
        return ReviewOptionsResponse(
            strictness = Strictness.toResponses(),
            personas = settings.personaProvider.getPersonaResponses(
                files.filterNot(DiffPacker::isExcluded),
            ),
            models = aiClient.settings().let { listOf(ModelGroupResponse(it.provider, listOfNotNull(it.model, it.lightModel))) },
        )
    }

    override suspend fun submitDraftReview(request: DraftReviewRequest): ReviewDraftResponse {
        // The AI check and the empty-range check both run before startDraft, so neither failure
        // leaves a started draft behind.
        if (!aiClient.state().available) throw AiUnavailableException("AI_OFF", "AI is off. Choose a model provider in the app's AI settings.")
        val reference = source.loadReview(request.base, request.head)
        if (reference.review.changedFiles.isEmpty()) throw ApiException("DRAFT_NOTHING", "Nothing differs in this range: there is nothing to review.")
        // Duplicate file paths in the request are dropped before the draft starts.
        val run = manager.startDraft(reference, request.files.distinct(), request.base, request.head)
        // The response is read after startDraft but before runDraft is called, so it shows the
        // draft as just started rather than the outcome of the review.
        val response = responses.respond(reference, request.base, request.head)
        // The review work is given to runDraft as a lambda, which hands the started run and the
        // request to reviewer.review.
        manager.runDraft(run, reference, request.base, request.head) {
            reviewer.review(request, reference, run)
        }
        return response
    }

    override suspend fun fetchDraftStatus(base: String, head: String): ReviewDraftResponse? {
        val reference = source.loadReview(base, head)
        // The draft is stopped before its state is read, so the response reflects the stopped
        // draft.
        manager.stopDraft(reference)
        return responses.respond(reference, base, head)
    }

    /**
     * History, comment, summary and posting operations from here on are all handled by
     * ReviewDraftService, which holds the shared mutex and the EvidencePoster.
     */
    override suspend fun fetchDraftSnapshot(base: String, head: String): ReviewDraftResponse? =
        draftService.clearDraft(base, head)

    override suspend fun fetchReviewHistory(base: String, head: String): List<ReviewHistoryEntryResponse>? =
        draftService.listHistory(base, head)

    override suspend fun fetchDraftForRef(base: String, head: String, entryId: String): ReviewDraftResponse? =
        draftService.showHistoryEntry(base, head, entryId)

    override suspend fun fetchDraftForBase(base: String, head: String, entryId: String): ReviewDraftResponse? =
        draftService.restoreHistoryEntry(base, head, entryId)

    override suspend fun fetchHistoryForRef(base: String, head: String, entryId: String): List<ReviewHistoryEntryResponse> =
        draftService.deleteHistoryEntry(base, head, entryId)

    override suspend fun updateDraftComment(request: DraftCommentUpdateRequest): ReviewDraftResponse? =
        draftService.updateComment(request)

    override suspend fun addDraftComment(request: DraftCommentAddRequest): ReviewDraftResponse? =
        draftService.addComment(request)

    override suspend fun fetchDraftForTarget(base: String, head: String, commentId: String): ReviewDraftResponse? =
        draftService.dismissComment(base, head, commentId)

    override suspend fun updateDraftSummary(request: DraftSummaryRequest): ReviewDraftResponse? =
        draftService.saveSummary(request)

    override suspend fun postReview(request: PostReviewRequest): PostedReviewResponse =
        draftService.postReview(request)

    /**
     * Lists reviewed ranges across all reviews, so it takes no base or head.
     */
    override suspend fun fetchReviewedRanges(): List<ReviewedRangeResponse> = draftService.listReviewedRanges()
}
