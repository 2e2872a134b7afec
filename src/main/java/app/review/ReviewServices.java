package app.review;

import com.altatix.codereview.health.ReviewHealth;

// The backend review services, one client per concern: the review core, the AI-draft generation
// stream, static analysis, commits, review health, the change briefing, the rule library and
// rule profiles
public interface ReviewServices {
    /**
     * The review core client; the clients below hold the endpoint groups split out of it.
     */
    public abstract ReviewClient2 getCore();

    /**
     * The AI-draft client: live progress, saved drafts, run logs and history readers.
     */
    public abstract DraftClient getDrafts();

    public abstract StaticAnalysisClient getAnalysis();

    // git staging & commits for the diff review
    public abstract CommitClient getCommits();

    /**
     * Returned as a value, not as a client with suspending endpoints.
     */
    public abstract ReviewHealth getReviewHealth();

    // change-briefing endpoints
    public abstract BriefingClient getBriefings();

    // rule-library endpoints
    public abstract RuleClient getRules();

    // per-repo rule-profile endpoints
    public abstract RuleProfileClient getRuleProfiles();
}
