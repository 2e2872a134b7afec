/*
 * Manages the custom review rules of the open folder, looking the folder up from the workspace
 * provider on every call and leaving storage to the rule store. The suspend operations run the
 * store on the IO dispatcher, and every change answers with the full stored list read back
 * afterwards. Saving checks the text, the folder's rule count and any given id, each failure being
 * an ApiException with its own code, before it normalizes paths and title. rulesFor runs without
 * suspending and treats a missing folder as no rules rather than an error.
 */
package app.review

import com.altatix.client.request.ReviewRuleRequest
import com.altatix.client.response.ReviewRuleResponse
import com.altatix.codereview.rule.ReviewRule
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.withContext
import java.util.UUID

/**
 * The rules of one project folder.
 *
 * Holds no state of its own: which folder a rule set belongs to is resolved from the
 * workspace provider on every call.
 */
class ReviewRuleService(private val workspace: WorkspaceProvider, private val ruleStore: ReviewRuleStore) : RuleClient {

    /**
     * Every RuleClient operation resolves the folder here, so each of them fails with NO_WORKSPACE
     * when no folder is open.
     */
    private fun workspacePath(): String =
        workspace.path()?.toString()
            ?: throw ApiException("NO_WORKSPACE", "Open a folder first.")

    /**
     * The enabled rules that apply to at least one of the given changed files: rules with
     * trigger paths first, rules without paths last. Empty when no folder is open.
     */
    fun rulesFor(paths: Collection<String>): List<ReviewRule> {
        // Unlike workspacePath(), a missing folder yields no rules instead of an error.
        val path = workspace.path() ?: return emptyList()
        // Sorting on a Boolean puts false before true, so rules with paths come first, and
        // sortedBy is stable, so store order holds within each group.
        return ruleStore
            .listRules(path.toString())
            .filter { it.enabled && paths.any(it::appliesTo) }
            .sortedBy { it.paths.isEmpty() }
    }

    /**
     * runInterruptible lets cancelling the coroutine interrupt the blocking store read on its IO
     * thread.
     */
    override suspend fun fetchRules(): List<ReviewRuleResponse> =
        runInterruptible(Dispatchers.IO) { ruleStore.listRules(workspacePath()).map(::toResponse) }

    override suspend fun saveRules(request: ReviewRuleRequest): List<ReviewRuleResponse> =
        withContext(Dispatchers.IO) {
            // Resolved once, so the count check, the id check and the save all use the same folder
            // path.
            val workspace = workspacePath()

            // Trimming comes before the empty check, so text of only whitespace fails as
            // RULE_EMPTY.
            val text = request.text.trim()
            if (text.isEmpty()) throw ApiException("RULE_EMPTY", "Say what the rule is.")
            // Checked after trimming, so surrounding whitespace does not count toward the 1500.
            if (text.length > 1500)
                throw ApiException(
                    "RULE_LONG",
                    "A rule is at most 1500 characters. Split it, or link to the longer document.",
                )

            val existing = ruleStore.listRules(workspace)
            // The cap applies only to new rules: with 50 stored, editing one still works, but
            // adding a 51st fails.
            if (request.id == null && existing.size >= 50)
                throw ApiException("RULE_LIMIT", "A folder keeps at most 50 rules.")
            // A given id must already exist, so a client cannot create a rule under an id of its
            // own choosing.
            if (request.id != null && existing.none { it.id == request.id })
                throw ApiException("RULE_UNKNOWN", "That rule is no longer there.", 404)

            // Trigger paths: trimmed, blanks and duplicates dropped, at most 12 kept.
            val paths =
                request.paths
                    .map(String::trim)
                    .filter(String::isNotEmpty)
                    .distinct()
                    .take(12)

            // With no title, the first line of the text is used, up to 60 characters; "Avoid
            // X\nDetails" becomes "Avoid X". Any title is capped at 120.
            val title = request.title.trim().ifEmpty { text.lineSequence().first().take(60) }.take(120)
            // New ids are the first 8 characters of a random UUID.
            val id = request.id ?: UUID.randomUUID().toString().take(8)
            ruleStore.saveRule(workspace, ReviewRule(id, title, text, paths, request.enabled))

            // The answer is the whole list read again after the save, so the client sees a
            // generated id and a derived title as stored.
            fetchRules()
        }

    override suspend fun fetchRulesFor(ruleId: String): List<ReviewRuleResponse> =
        withContext(Dispatchers.IO) {
            // Removes the rule. The Boolean is ignored, so an unknown id still returns the current
            // list.
            ruleStore.deleteRule(workspacePath(), ruleId)
            fetchRules()
        }

    private fun toResponse(rule: ReviewRule) = ReviewRuleResponse(
        id = rule.id,
        title = rule.title,
        text = rule.text,
        paths = rule.paths,
        enabled = rule.enabled,
    )

    companion object
}
