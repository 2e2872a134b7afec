package app.review;

import com.altatix.client.response.ReviewLensResponse;
import com.altatix.codereview.reviewer.ReviewLens;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import kotlin.collections.CollectionsKt;

// The code-review lenses offered for an AI review run.
public interface ReviewLensProvider {
    // The full lens set in curated order
    public abstract List<ReviewLens> getLenses();

    // The lenses for the given ids
    public abstract List<ReviewLens> findLenses(List<String> ids);

    // The full lens set projected to the API response shape, derived from getLenses
    default List<ReviewLensResponse> getLensResponses() {
        List<ReviewLens> lenses = this.getLenses();
        // Presized to the lens count; the fallback of 10 never applies, because a List is a
        // Collection.
        Collection<ReviewLensResponse> responses = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(lenses, 10));
        for (ReviewLens lens : lenses) {
            // Keeps the getLenses order; only id, label and description reach the response.
            responses.add(new ReviewLensResponse(lens.getId(), lens.getLabel(), lens.getDescription()));
        }
        // The cast holds because responses is the ArrayList built above.
        return (List<ReviewLensResponse>) responses;
    }
}
