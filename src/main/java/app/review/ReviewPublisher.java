package app.review;

import com.altatix.codereview.draft.Publication;
import com.altatix.codereview.store.DraftComment;

import java.util.List;
import java.util.Map;

import kotlin.coroutines.Continuation;

// Seam for publishing reviewed comments to the forge, so the diff panel never knows a forge client.
public interface ReviewPublisher {
    /**
     * number is the forge's change number; files holds the ChangedFile for each path the
     * comments refer to.
     */
    public abstract Object publishReview(ReviewTarget target, int number, String event, String body, List<DraftComment> comments, Map<String, ChangedFile> files, Continuation<? super Publication> continuation);
}
