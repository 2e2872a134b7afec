package app.review;

import com.altatix.client.response.DraftLogLine;
import com.altatix.codereview.store.ReviewRun;

import java.util.List;

// Persistence seam for review runs.
public interface ReviewRunStore2 {
    // Save or overwrite a run
    public abstract void saveRun(ReviewRun run);

    // Store the generation log lines of a run
    public abstract void appendLog(String runId, List<DraftLogLine> log);

    // Save or overwrite a run under its target's range key
    public abstract void saveRunForRange(String rangeKey, ReviewRun run);

    // Append log lines to a run; returns false when the run is unknown
    public abstract boolean appendLogIfPresent(String owner, String repo, String runId, List<DraftLogLine> log);

    // All runs for one repo, newest-first
    public abstract List<ReviewRun> listRuns(String owner, String repo);

    // The newest run for one repo with the given head ref, or null
    public abstract ReviewRun findRun(String owner, String repo, String head);

    // True when a matching run already exists
    public abstract boolean hasRun(String owner, String repo, String head);
}
