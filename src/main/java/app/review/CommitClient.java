package app.review;

import com.altatix.client.request.CommitRequest;
import com.altatix.client.request.PushRequest;
import com.altatix.client.response.CommitMessageResponse;
import com.altatix.client.response.CommitResultResponse;
import com.altatix.client.response.CommitStatusResponse;

import java.util.List;

import kotlin.coroutines.Continuation;

// Contract for the git staging & commit endpoints, split out behind the ReviewServices facade
public interface CommitClient {
    // get git status for the diff panel commit panel
    public abstract Object fetchCommitStatus(String base, String head, Continuation<? super CommitStatusResponse> continuation);

    // generate a commit message for the staged diff
    public abstract Object fetchCommitMessage(List<String> paths, Continuation<? super CommitMessageResponse> continuation);

    // create a local git commit from the staged diff
    public abstract Object createCommit(CommitRequest requestBody, Continuation<? super CommitResultResponse> continuation);

    // publish an existing local commit branch
    public abstract Object pushCommit(PushRequest requestBody, Continuation<? super CommitResultResponse> continuation);
}
