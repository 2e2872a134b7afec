package app.review;

import com.altatix.client.request.CustomRuleDraftRequest;
import com.altatix.client.request.CustomRuleRequest;
import com.altatix.client.request.RuleProfileRequest;
import com.altatix.client.response.CustomRuleDraftResponse;
import com.altatix.client.response.RepoRulesResponse;
import com.altatix.client.response.RuleProfileProposalResponse;

import kotlin.coroutines.Continuation;

// Contract for the per-repo rule-profile endpoints, split out behind the ReviewServices facade
public interface RuleProfileClient {

    // Get the repo rules & limitation set up for Rule Studio
    public abstract Object fetchRepoRules(Continuation<? super RepoRulesResponse> continuation);

    // A proposal for what the repo's rules and limitations should be
    public abstract Object fetchRuleProfileProposal(Continuation<? super RuleProfileProposalResponse> continuation);

    // Save the set of rules a reviewer applied
    public abstract Object applyRuleProfile(RuleProfileRequest requestBody, Continuation<? super RepoRulesResponse> continuation);

    // Drop the repo's rule profile, keeping its custom rules
    public abstract Object fetchActiveRules(Continuation<? super RepoRulesResponse> continuation);

    // AI-draft a repo-specific custom rule from the reviewer's instruction
    public abstract Object draftCustomRule(CustomRuleDraftRequest requestBody, Continuation<? super CustomRuleDraftResponse> continuation);

    // Save a reviewer-authored custom rule into the rules set, returning the updated set
    public abstract Object saveCustomRule(CustomRuleRequest requestBody, Continuation<? super RepoRulesResponse> continuation);

    // Delete the custom rule with this id from the stored rules and the folder's linter
    public abstract Object fetchRulesByRepo(String ruleId, Continuation<? super RepoRulesResponse> continuation);
}
