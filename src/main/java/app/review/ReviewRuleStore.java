package app.review;

import com.altatix.codereview.rule.ReviewRule;

import java.util.List;

// Seam for persisting review rules per repo.
public interface ReviewRuleStore {
    // All rules for this repo
    public abstract List<ReviewRule> listRules(String repo);

    /**
     * Stores the rule under this repo.
     */
    public abstract void saveRule(String repo, ReviewRule rule);

    /**
     * Deletes the rule with this id within one repo only; true when one was removed.
     */
    public abstract boolean deleteRule(String repo, String ruleId);
}
