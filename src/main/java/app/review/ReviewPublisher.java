package app.review;

import com.altatix.codereview.draft.Publication;
import com.altatix.codereview.store.DraftComment;

import java.util.List;
import java.util.Map;

import kotlin.coroutines.Continuation;

// Seam for publishing reviewed comments to the forge, so the diff panel never knows a forge client.
public interface ReviewPublisher {
    /**
     * number is the forge's change number; map holds the ChangedFile for each string key the
     * comments refer to.
     */
    public abstract Object publishReview(ReviewTarget reviewTarget, int number, String state, String body, List<DraftComment> list, Map<String, ChangedFile> map, Continuation<? super Publication> continuation);
}
