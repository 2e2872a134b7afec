package app.review;

import com.altatix.client.request.DraftCommentAddRequest;
import com.altatix.client.request.DraftCommentUpdateRequest;
import com.altatix.client.request.DraftReviewRequest;
import com.altatix.client.request.DraftSummaryRequest;
import com.altatix.client.request.PostReviewRequest;
import com.altatix.client.response.DraftLogLine;
import com.altatix.client.response.DraftProgressResponse;
import com.altatix.client.response.PostedReviewResponse;
import com.altatix.client.response.ReviewDraftResponse;
import com.altatix.client.response.ReviewHistoryEntryResponse;
import com.altatix.client.response.ReviewOptionsResponse;
import com.altatix.client.response.ReviewRunResponse;
import com.altatix.client.response.ReviewedRangeResponse;
import com.altatix.codereview.draft.ActiveDraftSnapshot;

import java.util.List;

import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.coroutines.Continuation;

import kotlinx.coroutines.flow.Flow;
import kotlinx.coroutines.flow.FlowKt;

// Contract for the AI-draft generation stream (live progress, the saved draft read/submit, the
// log append/clear, and the history/options readers), split out behind the ReviewServices facade
public interface DraftClient {
    /**
     * Base comes before head here and in watchDraftProgress, as in the static-analysis and
     * briefing clients.
     */
    public abstract Object fetchDraftReview(String baseRef, String headRef, Continuation<? super ReviewDraftResponse> continuation);

    // live draft generation progress
    public abstract Flow<DraftProgressResponse> watchDraftProgress(String baseRef, String headRef);

    // everything this range can be reviewed with
    public abstract Object fetchReviewOptions(String baseRef, String headRef, Continuation<? super ReviewOptionsResponse> continuation);

    // server-backed history entries
    public abstract Object fetchReviewHistory(String baseRef, String headRef, Continuation<? super List<ReviewHistoryEntryResponse>> continuation);

    // an earlier draft from the range's history, shown without restoring it
    public abstract Object fetchDraftForRef(String baseRef, String headRef, String entryId, Continuation<? super ReviewDraftResponse> continuation);

    // put an earlier draft from the range's history back as the draft; returns the draft
    public abstract Object fetchDraftForBase(String baseRef, String headRef, String entryId, Continuation<? super ReviewDraftResponse> continuation);

    // submit the whole edited draft
    public abstract Object submitDraftReview(DraftReviewRequest requestBody, Continuation<? super ReviewDraftResponse> continuation);

    // stop the range's drafting run; returns the draft
    public abstract Object fetchDraftStatus(String baseRef, String headRef, Continuation<? super ReviewDraftResponse> continuation);

    // discard the range's draft; returns the emptied draft
    public abstract Object fetchDraftSnapshot(String baseRef, String headRef, Continuation<? super ReviewDraftResponse> continuation);

    // delete one history entry; returns the rest of the range's history
    public abstract Object fetchHistoryForRef(String baseRef, String headRef, String entryId, Continuation<? super List<ReviewHistoryEntryResponse>> continuation);

    // persist one edited comment; returns the updated draft
    public abstract Object updateDraftComment(DraftCommentUpdateRequest requestBody, Continuation<? super ReviewDraftResponse> continuation);

    // add one new comment; returns the updated draft
    public abstract Object addDraftComment(DraftCommentAddRequest requestBody, Continuation<? super ReviewDraftResponse> continuation);

    // dismiss one draft comment; returns the updated draft
    public abstract Object fetchDraftForTarget(String baseRef, String headRef, String commentId, Continuation<? super ReviewDraftResponse> continuation);

    // persist the edited overview summary and/or comment edits; returns the updated draft
    public abstract Object updateDraftSummary(DraftSummaryRequest requestBody, Continuation<? super ReviewDraftResponse> continuation);

    // post the review; returns the posted result
    public abstract Object postReview(PostReviewRequest requestBody, Continuation<? super PostedReviewResponse> continuation);

    // the reviewed ranges
    public abstract Object fetchReviewedRanges(Continuation<? super List<ReviewedRangeResponse>> continuation);

    // All kept review runs. Defaults to empty; a live client overrides it.
    default Object fetchReviewRuns(String baseRef, String headRef, Continuation<? super List<ReviewRunResponse>> continuation) {
        // Without an override, callers get no runs rather than an error, so a run list simply
        // renders empty.
        // Completes without suspending; baseRef and headRef are ignored.
        return CollectionsKt.emptyList();
    }

    // One kept run's full body. Fails with RUN_NOT_FOUND by default; a live client overrides it.
    default Object fetchReviewRun(String baseRef, String headRef, String runId, Continuation<? super ReviewRunResponse> continuation) {
        // Unlike the list defaults, a single-run lookup throws instead of returning an empty
        // result, so callers must handle ApiException.
        // A 404 with code RUN_NOT_FOUND; a caller branching on the code sees the same thing for an
        // absent run and for a client with no run support.
        throw new ApiException("RUN_NOT_FOUND", "That review run is not kept for this range.", 404);
    }

    // Delete one kept run of the range and return the rest. Defaults to empty; a live client overrides it.
    default Object fetchRunsForRange(String baseRef, String headRef, String runId, Continuation<? super List<ReviewRunResponse>> continuation) {
        // Empty by default, so a range with no kept runs and a client without run support look the
        // same to the caller.
        // Completes without suspending; every argument is ignored.
        return CollectionsKt.emptyList();
    }

    // Attach a test state and its log lines to the range's newest run. Defaults to a no-op; a live client overrides it.
    default Object appendDraftLog(String baseRef, String headRef, String testState, List<DraftLogLine> lines, Continuation<? super Unit> continuation) {
        // By default the lines are dropped, and the caller gets no sign that they were not stored.
        // Unit only signals completion; nothing is kept.
        return Unit.INSTANCE;
    }

    // Merge tested notes and please-verify items into the draft summary. Defaults to a no-op; a live client overrides it.
    default Object clearDraftEntries(String baseRef, String headRef, String testedNotes, List<String> pleaseVerify, Continuation<? super Unit> continuation) {
        // No-op by default: nothing is merged anywhere, and nothing reports that.
        // Returns Unit at once without suspending.
        return Unit.INSTANCE;
    }

    // the open AI review drafts; defaults empty
    default List<ActiveDraftSnapshot> getActiveDrafts() {
        // A plain getter that does not suspend; an empty list reads as no open drafts.
        return CollectionsKt.emptyList();
    }

    // live open-draft count flow; defaults to a flow that never emits
    default Flow<Long> watchDraftCount() {
        // The flow completes without emitting, so a collector waiting for an initial count gets
        // none and must supply its own.
        return FlowKt.emptyFlow();
    }
}
