package app.review;

import com.altatix.client.response.HealthDeltaResponse;
import com.altatix.client.response.StaticAnalysisResponse;

import kotlin.coroutines.Continuation;

// Contract for the static-analysis endpoints, split out behind the ReviewServices facade
public interface StaticAnalysisClient {
    /**
     * Returns the response or the coroutine-suspended marker, as every Continuation-taking method
     * here does.
     */
    public abstract Object fetchStaticAnalysis(String baseRef, String headRef, Continuation<? super StaticAnalysisResponse> continuation);

    // Get the static-analysis baseline used to build the before side of a comparison
    public abstract Object fetchBaselineAnalysis(String baseRef, String headRef, Continuation<? super StaticAnalysisResponse> continuation);

    // Fails by default with DELTA_UNAVAILABLE; an adapter that can compare the before and after
    // sides overrides this.
    default Object fetchHealthDelta(String baseRef, String headRef, Continuation<? super HealthDeltaResponse> continuation) {
        // Delegates to the static body, so every implementer without an override fails the same
        // way.
        return StaticAnalysisClient.deltaUnavailable(this, baseRef, headRef, continuation);
    }

    // The fail-loudly body of the default fetchHealthDelta.
    static Object deltaUnavailable(StaticAnalysisClient client, String baseRef, String headRef, Continuation<? super HealthDeltaResponse> continuation) {
        // Thrown rather than returned, so the caller's coroutine fails at once; 501 marks the
        // capability as not implemented.
        throw new ApiException("DELTA_UNAVAILABLE", "This analysis cannot compare the two sides of a change.", 501);
    }
}
