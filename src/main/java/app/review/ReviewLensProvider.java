package app.review;

import com.altatix.client.response.ReviewLensResponse;
import com.altatix.codereview.reviewer.ReviewLens;

import java.util.ArrayList;
import java.util.List;

// The code-review lenses offered for an AI review run.
public interface ReviewLensProvider {
    // The full lens set in curated order
    public abstract List<ReviewLens> getLenses();

    // The lenses for the given ids
    public abstract List<ReviewLens> findLenses(List<String> ids);

    // The full lens set projected to the API response shape, derived from getLenses
    default List<ReviewLensResponse> getLensResponses() {
        List<ReviewLens> lenses = this.getLenses();
        List<ReviewLensResponse> responses = new ArrayList<>(lenses.size());
        for (ReviewLens lens : lenses) {
            // Keeps the getLenses order; only id, label and description reach the response.
            responses.add(new ReviewLensResponse(lens.getId(), lens.getLabel(), lens.getDescription()));
        }
        return responses;
    }
}
