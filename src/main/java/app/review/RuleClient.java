package app.review;

import com.altatix.client.request.ReviewRuleRequest;
import com.altatix.client.response.ReviewRuleResponse;

import java.util.List;

import kotlin.coroutines.Continuation;

// Contract for the rule-library endpoints, split out behind the ReviewServices facade
public interface RuleClient {
    // get all rules
    public abstract Object fetchRules(Continuation<? super List<ReviewRuleResponse>> continuation);

    // create or edit one rule, then get all rules
    public abstract Object saveRules(ReviewRuleRequest requestBody, Continuation<? super List<ReviewRuleResponse>> continuation);

    // delete the rule with this id, then get the rules left
    public abstract Object fetchRulesFor(String ruleId, Continuation<? super List<ReviewRuleResponse>> continuation);
}
