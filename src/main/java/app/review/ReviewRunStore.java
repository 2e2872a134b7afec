package app.review;

import com.altatix.client.response.DraftLogLine;
import com.altatix.codereview.store.ReviewRun;

import java.util.List;

// Persistence seam for review runs.
public interface ReviewRunStore {
    // Save or overwrite a run
    public abstract void saveRun(ReviewRun run);

    // Store the generation log lines of a run, while it is still running
    public abstract void updateLog(String runId, List<DraftLogLine> log);

    // Write a finished run's end time, state, counters and log over the stored run with this id
    public abstract void updateRun(String runId, ReviewRun run);

    // Attach a test state and log to the newest run of one range; returns false when there is none
    public abstract boolean saveTestResult(String workspace, String range, String testState, List<DraftLogLine> log);

    // All runs for one range, newest-first
    public abstract List<ReviewRun> listRuns(String workspace, String range);

    // The run of one range with the given id, or null
    public abstract ReviewRun findRun(String workspace, String range, String id);

    // Delete the run of one range with the given id; true when one was removed
    public abstract boolean deleteRun(String workspace, String range, String id);
}
