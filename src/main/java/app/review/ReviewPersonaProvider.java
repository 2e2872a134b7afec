package app.review;

import com.altatix.client.response.ReviewPersonaResponse;
import com.altatix.codereview.reviewer.ReviewPersona;

import java.util.List;

// The reviewer personas offered for an AI review run. A lens answers "what to look for"; a
// persona answers "who looks at it and how".
public interface ReviewPersonaProvider {
    // Personas for the given ids
    public abstract List<ReviewPersona> findPersonas(List<String> ids);

    // The persona catalog projected to the wire response shape, with the changed files each persona matches
    public abstract List<ReviewPersonaResponse> getPersonaResponses(List<String> changedFiles);
}
