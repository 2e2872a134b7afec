package app.review;

import com.altatix.codereview.tuning.RepoRules;

// Persistence seam for per-repo rules & limitations.
public interface RepoRulesStore {
    // Load a repo's rules & limitations, or empty RepoRules if none is set
    public abstract RepoRules getRules(String repo);

    // Create or update the rules & limitations for the given repo
    public abstract void setRules(String repo, RepoRules rules);
}
