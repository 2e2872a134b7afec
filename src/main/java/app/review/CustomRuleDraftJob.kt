/*
 * Turns a plain sentence into a draft custom rule by prompting a completion service with the
 * workspace name and per-extension file counts, then parsing the reply. The rule is given a final
 * id, scanned across the indexed files, and returned with its matches and problems.
 */
package app.review

import com.altatix.client.request.CustomRuleDraftRequest
import com.altatix.client.response.CustomRuleDraftResponse
import com.altatix.client.response.RuleMatchResponse

internal suspend fun RuleService.runDraftRuleJob(request: CustomRuleDraftRequest): CustomRuleDraftResponse {
    val sentence = request.sentence.trim()
    // Sentences under eight characters after trimming are rejected with status 400 before any
    // model call.
    if (sentence.length < 8) {
        throw HttpError("RULE_SENTENCE", "Say what the rule should catch, in a sentence.")
    }
    val file = workspacePath()
    val files = listIndexedFiles()
    // Files per extension, leaving out names without one.
    val counts = files
        .groupingBy { ".${it.substringAfterLast('/').substringAfterLast('.', "")}" }
        .eachCount()
        .filterKeys { key -> key.length > 1 }
    val system = RuleWriterPrompt.systemPrompt()
    val prompt = RuleWriterPrompt.buildPrompt(file.fileName?.toString() ?: "", sentence, counts, request.match, request.pass)
    val reply = requestCompletion("review-rule-writer", system, prompt)
    val parsed = RuleWriterPrompt.parseRule(reply, sentence, request.match, request.pass)
        ?: throw HttpError("RULE_UNREADABLE", "The model's reply held no rule that could be read. Try the sentence again.")

    // An empty parsed id becomes "rule", so uniqueRuleId always gets a non-empty base.
    val parsedId = parsed.id.ifEmpty { "rule" }
    val id = uniqueRuleId(parsedId, file, null)
    val rule = parsed.copy(id = id)
    val result = RuleScanner.scan(file, files, rule)
    // A null here gets the same unreadable-rule error as a failed parse.
    val response = rule.toResponse()
        ?: throw HttpError("RULE_UNREADABLE", "The model's reply held no rule that could be read. Try the sentence again.")
    val matches = result.matches.map { RuleMatchResponse(it.path, it.line, it.text) }
    // Problems in the rule itself come before those the scan reported.
    val problems = RuleProblemFinder.find(rule) + result.problems
    return CustomRuleDraftResponse(
        response,
        matches,
        result.total,
        result.files,
        problems,
    )
}
