package app.review

import com.altatix.client.request.CustomRuleDraftRequest
import com.altatix.client.request.CustomRuleRequest
import com.altatix.client.request.RuleProfileRequest
import com.altatix.client.response.CustomRuleDraftResponse
import com.altatix.client.response.CustomRuleResponse
import com.altatix.client.response.LinterConfigResponse
import com.altatix.client.response.RepoRulesResponse
import com.altatix.client.response.RuleChoiceResponse
import com.altatix.client.response.RuleProfileProposalResponse
import com.altatix.client.response.RuleProfileResponse
import com.altatix.codereview.tuning.CustomRule
import com.altatix.codereview.tuning.RuleChoice
import com.altatix.codereview.tuning.RuleProfile
import com.altatix.linter.LintRule
import com.altatix.linter.RuleExamples
import com.altatix.linter.RuleScope
import com.altatix.staticanalysis.RuleInfo
import com.altatix.staticanalysis.pattern.PatternRule
import dev.langchain4j.data.message.SystemMessage
import dev.langchain4j.data.message.UserMessage
import dev.langchain4j.model.chat.request.ChatRequest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.withContext
import java.nio.file.Path

class RuleService(
    private val workspace: Workspace,
    private val aiClient: AiClient?,
    private val ruleStore: RepoRulesStore = DefaultRepoRulesStore(),
    private val ruleInfos: List<RuleInfo> = RuleCatalog.all(),
    private val remoteRules: RemoteClient? = null,
) : RuleProfileClient {

    private val ruleInfoByKey = ruleInfos.associateBy { it.key }

    /** The open folder; throws [ApiException] when none is open. */
    internal fun workspacePath(): Path = workspace.path
        ?: throw ApiException("NO_WORKSPACE", "Open a folder first.")

    /** The AI client when it is available; throws otherwise. */
    private fun requireAiClient(): AiClient {
        return aiClient?.takeIf { it.status().available }
            ?: throw AiUnavailableException("AI_OFF", "AI is off. Choose a model provider in the app's AI settings.")
    }

    /** Sends one system and one user message through [callModel] and returns the reply text, or "" when it has none. */
    internal suspend fun requestCompletion(model: String, system: String, user: String): String {
        val completion = callModel {
            // Availability is checked inside the retry block, so each attempt fails fast if the AI
            // was switched off in the meantime.
            val client = requireAiClient()
            val request = ChatRequest.builder()
                .messages(SystemMessage.from(system), UserMessage.from(user))
                .build()
            client.chat(model, request)
        }
        // A reply with no text becomes "", and the parser then sees an empty string.
        return completion.aiMessage().text() ?: ""
    }

    // ── Rule persistence ────────────────────────────────────────────────

    fun loadRuleSet(repoPath: String): RuleSet {
        val stored = ruleStore.getRules(repoPath)
        // The folder's custom rules are the linter's, then the stored ones it does not hold, as in
        // loadLinterRules; the linter's copy wins on an id clash.
        val fromLinter = remoteRules?.loadRules(Path.of(repoPath))?.rules.orEmpty().mapNotNull { it.toPatternRule() }
        // With no profile and no custom rules no configuration file is read.
        if (stored.profile == null && stored.custom.isEmpty() && fromLinter.isEmpty()) return RuleSet.empty()
        // A profile whose cited configuration files have changed is not applied.
        val profile = stored.profile
            ?.takeIf { !isStale(Path.of(repoPath), it) }
            ?.rules
            .orEmpty()
            .filter { it.rule in ruleInfoByKey }
        // "off" turns a rule off. Any other action is kept only when it is a known severity, so
        // unknown actions are dropped rather than applied.
        return RuleSet(
            disabled = profile.filter { it.action == "off" }.map { it.rule }.toSet(),
            overrides = profile
                .filter { it.action != "off" && it.action in LintRule.SEVERITIES }
                .associate { it.rule to it.action },
            custom = fromLinter + stored.custom.filter { c -> fromLinter.none { it.id == c.id } }.mapNotNull { it.toPatternRule() },
        )
    }

    /** The analyzer's form of a linter rule with a regex check; its include globs give the extensions. */
    private fun LintRule.toPatternRule(): PatternRule? {
        val check = check as? RegexCheck ?: return null
        return PatternRule(
            id, title, severity, check.patternRule(), message,
            RuleWriterPrompt.includeToExtensions(scope.include).toSet(), scope.tests, custom = true,
        )
    }

    /**
     * A custom rule whose pattern no longer compiles is skipped, so one bad rule does not stop the
     * rest from loading.
     */
    private fun CustomRule.toPatternRule(): PatternRule? = runCatching {
        PatternRule(
            id, title, severity, Regex(pattern), message,
            extensions.toSet(), tests, custom = true,
        )
    }.getOrNull()

    /** True when any file the profile recorded no longer has its recorded hash. */
    private fun isStale(repoPath: Path, profile: RuleProfile): Boolean {
        // A profile that records no files is never stale.
        if (profile.hashes.isEmpty()) return false
        return profile.hashes.any { (file, expected) ->
            val current = runCatching {
                // A file that is now missing or unreadable gives null here, and that never matches
                // its recorded hash, so the profile counts as stale.
                LinterSetup.shortSha256(LinterSetup.readText(repoPath.resolve(file)))
            }.getOrNull()
            current != expected
        }
    }

    override suspend fun fetchRepoRules(): RepoRulesResponse {
        val repoPath = workspacePath()
        // The scan reads files, so it runs on the IO dispatcher and can be interrupted by
        // cancellation.
        return buildRepoRulesResponse(repoPath, runInterruptible(Dispatchers.IO) { LinterSetup.scan(repoPath) })
    }

    private suspend fun buildRepoRulesResponse(
        repoPath: Path,
        configs: List<LinterSetup.ConfigFile>,
    ): RepoRulesResponse {
        val stored = ruleStore.getRules(repoPath.toString())
        // Choices whose rule is no longer in the catalog are left out, and staleness is worked out
        // again on each call.
        val rulesResp = stored.profile?.let { profile ->
            RuleProfileResponse(
                profile.rules.mapNotNull { it.toResponse() },
                profile.linters,
                profile.model,
                profile.approvedAt,
                isStale(repoPath, profile),
            )
        }
        return RepoRulesResponse(
            linters = configs.map { LinterConfigResponse(it.relativePath, it.tool) },
            profile = rulesResp,
            customRules = loadLinterRules(repoPath),
        )
    }

    /**
     * The folder's custom rules: the linter's rules that have a regex check,
     * then the stored rules whose ids the linter does not already hold.
     */
    private suspend fun loadLinterRules(repoPath: Path): List<CustomRuleResponse> {
        // Without remoteRules only the stored custom rules come back.
        val loaded = remoteRules?.loadRules(repoPath)
        val fromLinter = loaded?.rules.orEmpty().mapNotNull { it.toResponse() }
        // On an id clash the linter's copy wins and the stored copy is hidden.
        val fromLinterIds = fromLinter.map { it.id }.toSet()
        val stored = ruleStore.getRules(repoPath.toString()).custom
            .filter { it.id !in fromLinterIds }
            .map { it.toResponse() }
        return fromLinter + stored
    }

    private fun RuleChoice.toResponse(): RuleChoiceResponse? {
        val info = ruleInfoByKey[rule] ?: return null
        return RuleChoiceResponse(
            rule = rule,
            title = info.title,
            action = action,
            defaultSeverity = info.severity,
            file = file,
            line = line,
            why = why,
        )
    }

    private fun CustomRule.toResponse(): CustomRuleResponse = CustomRuleResponse(
        id = id,
        title = title,
        severity = severity,
        pattern = pattern,
        message = message,
        extensions = extensions,
        tests = tests,
        sentence = sentence,
    )

    /**
     * Reads a linter rule into the editor's shape. A rule whose check is not
     * a regex check yields nothing.
     */
    internal fun LintRule.toResponse(): CustomRuleResponse? {
        // Only regex checks fit the editor's shape.
        val check = check as? RegexCheck ?: return null
        return CustomRuleResponse(
            id = id,
            title = title,
            severity = severity,
            pattern = check.patternRule().pattern,
            message = message,
            extensions = RuleWriterPrompt.includeToExtensions(scope.include),
            tests = scope.tests,
            sentence = sentence,
        )
    }

    // ── Rule profile flow ───────────────────────────────────────────────

    override suspend fun fetchRuleProfileProposal(): RuleProfileProposalResponse = withContext(Dispatchers.IO) {
        val client = requireAiClient()
        val repoPath = workspacePath()
        val configs = LinterSetup.scan(repoPath)
        // This fails before any model call when the folder holds nothing to advise on.
        if (configs.isEmpty()) {
            throw ApiException(
                "NO_LINTER_SETUP",
                "No linter configuration or project notes were found in this folder.",
            )
        }

        val prompt = LintAdvisor.buildPrompt(
            repo = repoPath.fileName?.toString() ?: "",
            rules = ruleInfos,
            files = configs,
        )
        val reply = requestCompletion("review-rule-profile", LintAdvisor.systemPrompt, prompt)
        val advice = LintAdvisor.parseReply(reply, ruleInfos, configs)
        // Tools found in the folder, without the project notes entry, plus those the reply names.
        val detected = configs
            .map { it.tool }
            .filter { it != "Project notes" }
        // distinct keeps the first occurrence, so tools found in the folder come before those
        // named only in the reply.
        val linters = (detected + advice.linters).distinct()

        val rulesResp = advice.rules.mapNotNull { it.toResponse() }
        RuleProfileProposalResponse(
            linters = linters,
            rules = rulesResp,
            conventions = advice.conventions,
            notes = advice.notes,
            model = client.status().lightModel ?: client.status().model,
        )
    }

    override suspend fun applyRuleProfile(request: RuleProfileRequest): RepoRulesResponse = withContext(Dispatchers.IO) {
        val repoPath = workspacePath()
        val configs = LinterSetup.scan(repoPath)
        val configByFile = configs.associateBy { it.relativePath }

        // When a rule appears more than once, only its first choice is kept and the others are
        // dropped without an error.
        val cited = request.rules.distinctBy { it.rule }.map { req ->
            val info = ruleInfoByKey[req.rule] ?: throw ApiException(
                "RULE_UNKNOWN",
                "There is no built-in rule '${req.rule}'.",
            )
            val action = req.action.trim().lowercase()
            // An action equal to the rule's default severity is refused because it would change
            // nothing.
            if (action !in LintAdvisor.actions || action == info.severity) {
                throw ApiException(
                    "RULE_ACTION",
                    "'${req.action}' changes nothing for ${req.rule}.",
                )
            }
            val config = configByFile[req.file]
            if (config == null || config.contentLines.getOrNull(req.line - 1).isNullOrBlank()) {
                throw ApiException(
                    "RULE_UNCITED",
                    "${req.file} line ${req.line} is not a line of a configuration file in this folder any more. Read the setup again.",
                )
            }
            RuleChoice(
                rule = info.key,
                action = action,
                file = config.relativePath,
                line = req.line,
                why = req.why.take(240),
            )
        }

        // Names are trimmed, and blanks and duplicates are removed before keeping at most 12.
        val linters = request.linters.map { it.trim() }.filter { it.isNotEmpty() }.distinct().take(12)
        // getValue cannot miss, because every cited file passed the configByFile check above. The
        // hashes are taken now, so a later edit to a cited file makes the profile stale.
        val hashes = cited.map { it.file }.distinct().associateWith { configByFile.getValue(it).hash }
        val profile = RuleProfile(
            rules = cited,
            linters = linters,
            hashes = hashes,
            model = request.model,
            approvedAt = System.currentTimeMillis(),
        )

        val repoPathStr = repoPath.toString()
        // The stored rules are read and copied so the custom rules survive the profile change.
        ruleStore.setRules(repoPathStr, ruleStore.getRules(repoPathStr).copy(profile = profile))

        // This reuses the configs scanned above, so the response shows the same files the hashes
        // came from.
        buildRepoRulesResponse(repoPath, configs)
    }

    override suspend fun fetchActiveRules(): RepoRulesResponse = withContext(Dispatchers.IO) {
        val repoPath = workspacePath()
        val repoPathStr = repoPath.toString()
        // This drops the stored profile and keeps the custom rules.
        ruleStore.setRules(repoPathStr, ruleStore.getRules(repoPathStr).copy(profile = null))
        buildRepoRulesResponse(repoPath, LinterSetup.scan(repoPath))
    }

    /**
     * If listing the indexed files fails, the scan gets an empty list and so checks no files.
     * Files that carry a skipped reason are left out.
     */
    internal suspend fun listIndexedFiles(): List<String> = runCatching {
        workspace.indexedFiles()
            .filter { it.skipped == null }
            .map { it.path }
    }.getOrElse { emptyList() }

    // ── Custom rules ───────────────────────────────────────────────────

    override suspend fun draftCustomRule(request: CustomRuleDraftRequest): CustomRuleDraftResponse =
        withContext(Dispatchers.IO) {
            runDraftRuleJob(request)
        }

    /**
     * Validates a custom rule (its pattern, its own checks and a scan of the
     * folder's indexed files) and saves it with the folder's linter.
     *
     * Without `request.id` a new id is derived from the title that no rule
     * the folder holds already uses.
     */
    override suspend fun saveCustomRule(request: CustomRuleRequest): RepoRulesResponse =
        withContext(Dispatchers.IO) {
            val repoPath = workspacePath()
            val store = remoteRules
                ?: throw ApiException("RULE_NOT_SAVED", "Rules cannot be saved here.")

            // Any failure to compile the pattern is reported as RULE_INVALID.
            val regex = try {
                Regex(request.pattern)
            } catch (_: Throwable) {
                throw ApiException(
                    "RULE_INVALID",
                    "This rule is not kept: its pattern is not a valid regular expression.",
                )
            }

            val existingId = request.id?.trim()
            // A blank id is treated as no id. A given id is used as it is and replaces any rule
            // with that id.
            val id = existingId?.ifEmpty { null } ?: uniqueRuleId(slugify(request.title), repoPath, null)
            // Title, message and sentence are cut to 80, 400 and 600 characters.
            val rule = LintRule(
                id = id,
                title = request.title.trim().take(80),
                severity = request.severity.trim().lowercase(),
                message = request.message.trim().take(400),
                check = RegexCheck(regex),
                scope = RuleScope(
                    include = RuleWriterPrompt.normalizeInclude(request.extensions.map { it.trim().lowercase() }),
                    tests = request.tests,
                ),
                examples = RuleExamples(
                    match = request.match.filter { it.isNotBlank() },
                    pass = request.pass.filter { it.isNotBlank() },
                ),
                sentence = request.sentence.trim().take(600),
            )

            val problems = RuleProblemFinder.find(rule)
            val indexedFiles = listIndexedFiles()
            val scanIssues = RuleScanner.scan(repoPath, indexedFiles, rule).problems
            // Problems in the rule itself and problems found by the scan are reported together in
            // one error.
            val allProblems = problems + scanIssues
            if (allProblems.isNotEmpty()) {
                throw ApiException(
                    "RULE_INVALID",
                    "This rule is not kept: ${allProblems.joinToString("; ")}.",
                )
            }

            // A rule that replaces one with the same id does not count against the limit.
            val existing = store.loadRules(repoPath)
            // A save that replaces a rule already held still goes through at 40 rules, because the
            // count does not grow.
            if (existing.rules.size >= 40 && existing.rules.none { it.id == id }) {
                throw ApiException("RULE_LIMIT", "A folder keeps at most 40 rules of its own.")
            }

            // The rule goes to the linter first. If this throws, the stored copy below is left in
            // place.
            store.saveRule(repoPath, rule)

            // Drop a stored copy of the rule under the same id.
            val repoPathStr = repoPath.toString()
            val stored = ruleStore.getRules(repoPathStr)
            // The store is written only when it actually holds a copy.
            if (stored.custom.any { it.id == id }) {
                ruleStore.setRules(
                    repoPathStr,
                    stored.copy(custom = stored.custom.filterNot { it.id == id }),
                )
            }

            buildRepoRulesResponse(repoPath, LinterSetup.scan(repoPath))
        }

    /**
     * Removes a custom rule from the stored rules and from the folder's
     * linter; throws when neither held it.
     */
    override suspend fun fetchRulesByRepo(ruleId: String): RepoRulesResponse = withContext(Dispatchers.IO) {
        val repoPath = workspacePath()
        val repoPathStr = repoPath.toString()
        val stored = ruleStore.getRules(repoPathStr)
        val onJson = stored.custom.any { it.id == ruleId }
        if (onJson) {
            ruleStore.setRules(repoPathStr, stored.copy(custom = stored.custom.filterNot { it.id == ruleId }))
        }
        // Without remoteRules only the stored copy can be removed.
        val onFile = remoteRules?.deleteRule(repoPath, ruleId) ?: false
        if (!onJson && !onFile) {
            // The 404 is raised only when neither place held the rule.
            throw ApiException("RULE_NOT_FOUND", "There is no such rule.", 404)
        }
        buildRepoRulesResponse(repoPath, LinterSetup.scan(repoPath))
    }

    /**
     * The first of the slug, slug-2, slug-3, and so on that is not taken.
     *
     * Taken are the stored rule ids, the ids of the linter's rules, of rules
     * it failed to parse and of rules it has switched off, except [exceptId].
     */
    internal suspend fun uniqueRuleId(base: String, repoPath: Path, exceptId: String?): String {
        val loaded = remoteRules?.loadRules(repoPath)
        // Subtracting a null exceptId removes nothing.
        val taken = buildSet {
            addAll(ruleStore.getRules(repoPath.toString()).custom.map { it.id })
            addAll(loaded?.rules.orEmpty().map { it.id })
            addAll(loaded?.broken.orEmpty().mapNotNull { it.id })
            addAll(loaded?.off.orEmpty())
        } - exceptId
        // For example, with "no-print" and "no-print-2" taken this returns "no-print-3". Because
        // the taken set is finite, first always finds a free id.
        return generateSequence(1) { it + 1 }
            .map { n -> if (n == 1) base else "$base-$n" }
            .first { it !in taken }
    }

    /** Lowercase letters, digits and dashes, at most 40 characters; "rule" when nothing is left. */
    private fun slugify(value: String): String =
        value.lowercase().replace(Regex("[^a-z0-9]+"), "-").trim('-').take(40).ifEmpty { "rule" }

    companion object
}
