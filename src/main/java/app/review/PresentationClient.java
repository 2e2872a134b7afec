package app.review;

import com.altatix.client.response.PresentationBundle;

import kotlin.coroutines.Continuation;

// Contract for the presentation endpoint, split out behind the ReviewServices facade
public interface PresentationClient {
    // get file views to get diff+content as well
    public abstract Object fetchPresentation(String baseRef, String headRef, Continuation<? super PresentationBundle> continuation);
}
