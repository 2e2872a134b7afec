package app.review;

import com.altatix.client.response.ChangeBriefingResponse;
import com.altatix.client.response.ChangeDiagramResponse;
import com.altatix.client.response.DiagramMarkdownResponse;
import com.altatix.client.response.SneakResponse;

import kotlin.coroutines.Continuation;

// Contract for the change-briefing endpoints, split out behind the ReviewServices facade
public interface BriefingClient {
    // get change briefing（grouped files + relationships）
    public abstract Object fetchBriefing(String baseRef, String headRef, Continuation<? super ChangeBriefingResponse> continuation);

    // get sneak changes
    public abstract Object fetchSneak(String baseRef, String headRef, Continuation<? super SneakResponse> continuation);

    // get sneak changes with an AI summary
    public abstract Object fetchSneakSummary(String baseRef, String headRef, Continuation<? super SneakResponse> continuation);

    // get change briefing with AI captions on its stops
    public abstract Object fetchBriefingSnapshot(String baseRef, String headRef, Continuation<? super ChangeBriefingResponse> continuation);

    // fetch change diagram layout
    public abstract Object fetchDiagram(String baseRef, String headRef, String kind, String path, Continuation<? super ChangeDiagramResponse> continuation);

    // render change diagram markdown
    public abstract Object fetchDiagramMarkdown(String baseRef, String headRef, String kind, String path, Continuation<? super DiagramMarkdownResponse> continuation);
}
