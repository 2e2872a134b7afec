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
class ReviewDraftService2(
    private val client: ReviewService,
    private val reviewApi: ReviewClient,
    private val aiSettings: AiClient,
    logger: Logger?,
    store: ReviewStore,
    publisher: ReviewPublisher,
    agentRunner: AgentRunner,
    private val context: ReviewSettings,
    rules: (Collection<String>) -> List<ReviewRule>,
    fileSource: (String) -> RuleSet,
    sneakFetcher: suspend (String, String) -> SneakResponse,
) : DraftClient {
    /**
     * This must be built first, because progressTracker, draftService and reviewService all take
     * it as a dependency.
     */
    private val snapshotStore = DraftManager(store, aiSettings, context)
    private val progressTracker = ReviewDraftService3(client, store, snapshotStore, context)
    /**
     * The same mutex is passed to both DraftReviewer and ReviewDraftService, so their guarded
     * sections exclude each other.
     */
    private val mutex = Mutex()
    private val draftCreator = DraftReviewer(
        client, reviewApi, aiSettings, logger, store, agentRunner, context,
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
        client, store, publisher, snapshotStore, progressTracker, context, mutex,
        EvidencePoster(
            { evidence, owner, repo -> evidenceTextProvider(evidence, owner, repo) },
            { evidence, owner, repo -> branchProvider(evidence, owner, repo) },
            { request, name, entries -> evidenceSender(request, name, entries) },
        ),
    )
    private val reviewService = ReviewRunService(client, snapshotStore, context)

    /** Replaces the functions that supply evidence text, evidence branch files and evidence posting. */
    fun setEvidenceProviders(
        textProvider: suspend (String, String, EvidenceMarkdown.Choice) -> String,
        branch: suspend (String, String, List<String>) -> List<EvidenceBranch.FileEntry>,
        sender: suspend (PostReviewRequest, String, List<EvidenceBranch.FileEntry>) -> EvidenceBranch.Result,
    ) {
        evidenceTextProvider = textProvider
        branchProvider = branch
        evidenceSender = sender
    }

    override suspend fun fetchReviewRuns(owner: String, repo: String): List<ReviewRunResponse> =
        reviewService.listRuns(owner, repo)

    override suspend fun fetchReviewRun(owner: String, repo: String, runId: String): ReviewRunResponse? =
        reviewService.getRun(owner, repo, runId)

    override suspend fun fetchRunsForRange(owner: String, repo: String, ref: String): List<ReviewRunResponse> =
        reviewService.deleteLog(owner, repo, ref)

    override suspend fun appendDraftLog(owner: String, repo: String, id: String, lines: List<DraftLogLine>) {
        reviewService.writeDraftLog(owner, repo, id, lines)
    }

    override suspend fun clearDraftEntries(owner: String, repo: String, id: String, entries: List<String>) {
        draftService.updateSummary(owner, repo, id, entries)
    }

    /**
     * When there is no workspace path, there are no active drafts to report.
     */
    override fun getActiveDrafts(): List<ActiveDraftSnapshot> =
        client.getWorkspacePath()?.let(snapshotStore::activeDrafts) ?: emptyList()

    override fun watchDraftCount(): Flow<Long> = snapshotStore.revisionFlow()

    override suspend fun fetchDraftReview(owner: String, repo: String): ReviewDraftResponse? {
        val reference = client.loadReview(owner, repo)
        return progressTracker.respond(reference, owner, repo)
    }

    /**
     * The flow is cold, so loadReview runs again each time the flow is collected, and not when the
     * flow is created.
     */
    override fun watchDraftProgress(owner: String, repo: String): Flow<DraftProgressResponse?> = flow {
        val reference = client.loadReview(owner, repo)
        emitAll(snapshotStore.progressFlow(reference))
    }

    override suspend fun fetchReviewOptions(owner: String?, repo: String?): ReviewOptionsResponse {
        // Fall back to no files when the review cannot be fetched.
        val files = if (owner != null && repo != null) {
            // runCatching also catches cancellation. ensureActive rethrows it only when this
            // coroutine is cancelled. A cancellation from any other source falls back to the empty
            // list.
            runCatching { reviewApi.fetchReview(owner, repo).changedFiles.map { it.path } }
                .onFailure { if (it is CancellationException) currentCoroutineContext().ensureActive() }
                .getOrDefault(emptyList())
        } else {
            emptyList()
        }
        return ReviewOptionsResponse(
            strictness = Strictness.toResponses(),
            personas = context.personaProvider.getPersonaResponses(
                files.filterNot(DiffPacker::isExcluded),
            ),
            models = aiSettings.settings().let { listOf(ModelGroupResponse(it.provider, listOfNotNull(it.model, it.lightModel))) },
        )
    }

    override suspend fun submitDraftReview(request: DraftReviewRequest): ReviewDraftResponse {
        // The AI check and the empty-range check both run before startDraft, so neither failure
        // leaves a started draft behind.
        if (!aiSettings.state().available) throw AiUnavailableException("AI_OFF", "AI is off. Choose a model provider in the app's AI settings.")
        val reference = client.loadReview(request.base, request.head)
        if (reference.review.changedFiles.isEmpty()) throw ApiException("DRAFT_NOTHING", "Nothing differs in this range: there is nothing to review.")
        // Duplicate file paths in the request are dropped before the draft starts.
        val owned = snapshotStore.startDraft(reference, request.files.distinct(), request.base, request.head)
        // The response is read after startDraft but before runDraft is called, so it shows the
        // draft as just started rather than the outcome of the review.
        val response = progressTracker.respond(reference, request.base, request.head)
        snapshotStore.runDraft(owned, reference, request.base, request.head) {
            draftCreator.review(request, reference, owned)
        }
        return response
    }

    override suspend fun fetchDraftStatus(owner: String, repo: String): ReviewDraftResponse? {
        val reference = client.loadReview(owner, repo)
        // The draft is stopped before its state is read, so the response reflects the stopped
        // draft.
        snapshotStore.stopDraft(reference)
        return progressTracker.respond(reference, owner, repo)
    }

    override suspend fun fetchDraftSnapshot(owner: String, repo: String): ReviewDraftResponse? =
        draftService.clearDraft(owner, repo)

    override suspend fun fetchReviewHistory(owner: String, repo: String): List<ReviewHistoryEntryResponse>? =
        draftService.listHistory(owner, repo)

    override suspend fun fetchDraftForRef(owner: String, repo: String, ref: String): ReviewDraftResponse? =
        draftService.restoreHistoryEntry(owner, repo, ref)

    override suspend fun fetchDraftForBase(owner: String, repo: String, base: String): ReviewDraftResponse? =
        draftService.selectHistoryDraft(owner, repo, base)

    override suspend fun fetchHistoryForRef(owner: String, repo: String, ref: String): List<ReviewHistoryEntryResponse> =
        draftService.listHistoryForDraft(owner, repo, ref)

    override suspend fun updateDraftComment(request: DraftCommentUpdateRequest): ReviewDraftResponse? =
        draftService.updateComment(request)

    override suspend fun addDraftComment(request: DraftCommentAddRequest): ReviewDraftResponse? =
        draftService.addComment(request)

    override suspend fun fetchDraftForTarget(owner: String, repo: String, id: String): ReviewDraftResponse? =
        draftService.dismissComment(owner, repo, id)

    override suspend fun updateDraftSummary(request: DraftSummaryRequest): ReviewDraftResponse? =
        draftService.saveSummary(request)

    override suspend fun postReview(request: PostReviewRequest): PostedReviewResponse =
        draftService.postReview(request)

    override suspend fun fetchReviewedRanges(): List<ReviewedRangeResponse> = draftService.listReviewedRanges()
}
