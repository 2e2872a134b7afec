package app.review;

import com.altatix.client.request.ReviewRuleRequest;
import com.altatix.client.response.ReviewRuleResponse;

import java.util.List;

import kotlin.coroutines.Continuation;

// Contract for the rule-library endpoints, split out behind the ReviewServices facade
public interface RuleClient {
    // get all rules
    public abstract Object fetchRules(Continuation<? super List<ReviewRuleResponse>> continuation);

    // save the set of rules a reviewer applied
    public abstract Object saveRules(ReviewRuleRequest requestBody, Continuation<? super List<ReviewRuleResponse>> continuation);

    // get saved reviewer rules
    public abstract Object fetchRulesFor(String repo, Continuation<? super List<ReviewRuleResponse>> continuation);
}
