package app.review

import com.altatix.codereview.draft.evidence.EvidenceMarkdown
import com.altatix.codereview.github.EvidenceBranch
import com.altatix.codereview.github.GitHubRepo
import com.altatix.codereview.github.GitHubTokens
import com.altatix.codereview.health.NoiseRate
import com.altatix.codereview.health.ReviewHealth
import com.altatix.codereview.rule.ReviewRule
import com.altatix.git.history.GitHistoryCache
import com.altatix.sqlite.SqliteDatabase
import com.altatix.workspace.TestFinder
import java.nio.file.Files
import java.nio.file.Path

/**
 * Wires the review services behind [ReviewServices] over one workspace: the stores, the clients
 * and the agent's tools.
 */
class ReviewToolkit(
    workspace: Workspace,
    client: ReviewClient,
    aiClient: AiClient,
    logger: Logger?,
    reviewStore: ReviewStore,
    tokens: GitHubTokens,
    gitOpener: GitOpener,
    apiBaseResolver: ((GitHubRepo) -> String)? = null,
    deviceLogin: GitHubDeviceLogin = GitHubDeviceLogin(tokens, GitHubDeviceLogin.clientId()),
    settings: ReviewSettings = ReviewSettings(),
    agentRunner: AgentRunner = ReviewAgent(aiClient) { workspace.path },
    ruleStore: ReviewRuleStore = EmptyRuleStore,
    repoRules: RepoRulesStore = DefaultRepoRulesStore(),
    remoteRules: RemoteClient = RemoteClientImpl(TreeCache({ workspace.path })),
    nanoSource: (() -> Long)? = null,
    gitScopeFinder: GitScopeFinder = GitScopeFinder(),
    diagramLoader: DiagramLoader =
        DiagramLoader(
            opener = gitOpener,
            rootProvider = { workspace.path },
            fileSnapshot = { workspace.loadTree().files },
            scopeFinder = gitScopeFinder,
        ),
    noHistoryCache: () -> GitHistoryCache? = { null },
    noiseRateStore: NoiseRateStore? = null,
    baselineStore: BaselineStore? = null,
    goalStore: GoalStore? = null,
) : ReviewServices {
    private val reviewService = ReviewService(workspace, client)
    // This one instance is exposed as core and also posts draft comments.
    private val gitHubService =
        GitHubService(
            workspace = workspace,
            tokens = tokens,
            gitOpener = gitOpener,
            apiBaseResolver = apiBaseResolver,
            deviceLogin = deviceLogin,
            nanoSource = nanoSource,
            scopeFinder = gitScopeFinder,
            gitInfoSource = diagramLoader,
            historyCacheProvider = noHistoryCache,
        )
    // ruleService serves per-file rules from ruleStore; ruleProfileService loads the rule set used
    // by drafts, static analysis and health.
    private val ruleService = ReviewRuleService(workspace = workspace, ruleStore = ruleStore)
    private val ruleProfileService = RuleService(
        workspace = workspace,
        aiClient = aiClient,
        ruleStore = repoRules,
        remoteRules = remoteRules,
    )
    // briefingService is built before draftService and presentationBuilder, which both use it.
    private val briefingService = BriefingService(reviewService, client, workspace, aiClient, diagramLoader)

    // The bound references capture ruleService, ruleProfileService and briefingService when they are
    // evaluated, so those properties must be initialized above this one.
    private val draftService =
        DraftService(
            source = reviewService,
            client = client,
            aiClient = aiClient,
            logger = logger,
            store = reviewStore,
            publisher = gitHubService,
            agentRunner = agentRunner,
            settings = settings,
            rules = ruleService::rulesFor,
            fileSource = ruleProfileService::loadRuleSet,
            sneakFetcher = briefingService::fetchSneak,
        )

    // Without a noise-rate store every path reports no noise rates.
    private val noiseRates: (String) -> Map<String, NoiseRate> =
        { path -> noiseRateStore?.getNoiseRates(path) ?: emptyMap() }
    // Static analysis and review health apply the same noise rates.
    private val noiseFilter = NoiseRateFilter(noiseRates = noiseRates)
    private val staticAnalysis =
        StaticAnalysisService(
            context = reviewService,
            changeSet = settings.analyzerSet,
            aiClient = aiClient,
            workspace = workspace,
            verdictCache = settings.verdictCache,
            rulesProvider = ruleProfileService::loadRuleSet,
            tracker = settings.tracker,
            noiseFilter = noiseFilter,
        )
    private val health: ReviewHealth =
        ReviewHealthService(
            service = reviewService,
            changes = settings.analyzerSet,
            fileSource = ruleProfileService::loadRuleSet,
            verdictCache = settings.verdictCache,
            noiseRates = noiseRates,
            scans = baselineStore,
            rootPathSupplier = { workspace.path },
            tracker = settings.tracker,
            goals = goalStore,
        )
    // Passing gitHubService::invalidate lets the commit service drop the GitHub service's state
    // without holding the service itself.
    private val commitService =
        CommitService(
            workspace,
            client,
            aiClient,
            reviewService,
            tokens,
            OpenConcernFinder(client, reviewStore),
            gitHubService::invalidate,
        )

    // Evidence for a posted review: the health delta and the file scores of the range, and the ticked
    // files read from the folder (missing ones left out), pushed by the GitHub service.
    init {
        draftService.setEvidenceProviders(
            textProvider = { base, head, choice ->
                EvidenceMarkdown.toMarkdown(
                    choice,
                    if (choice.delta) staticAnalysis.fetchHealthDelta(base, head) else null,
                    null,
                    if (choice.scores) health.fetchFileScores(base, head).map { EvidenceMarkdown.FileScore(it.file, it.before, it.after) } else emptyList(),
                )
            },
            branch = { _, _, paths ->
                paths.mapNotNull { file ->
                    workspace.path?.resolve(file)?.takeIf { Files.isRegularFile(it) }
                        ?.let { EvidenceBranch.FileEntry(file, Files.readAllBytes(it)) }
                }
            },
            sender = gitHubService::pushEvidence,
        )
    }
    private val presentationBuilder = PresentationBuilder(context = reviewService, client = client, briefings = briefingService)

    // Each getter returns the instance built at construction, never a new one.
    override fun getCore(): ReviewClient2 = gitHubService
    override fun getRules(): RuleClient = ruleService
    override fun getRuleProfiles(): RuleProfileClient = ruleProfileService
    override fun getBriefings(): BriefingClient = briefingService
    override fun getDrafts(): DraftClient = draftService
    override fun getAnalysis(): StaticAnalysisClient = staticAnalysis
    override fun getReviewHealth(): ReviewHealth = health
    override fun getCommits(): CommitClient = commitService

    // Not part of ReviewServices, so only holders of a ReviewToolkit reach the presentation
    // builder.
    val reportWriter: PresentationClient get() = presentationBuilder

    /** Installs the read caches of the GitHub service and of the static analysis. */
    fun setCaches(
        cacheRegistry: CacheRegistry,
        cacheConfig: CacheConfig?,
    ) {
        // Both caches use the same registry and configuration; a null config is passed through
        // unchanged.
        gitHubService.registerCaches(cacheRegistry, cacheConfig)
        staticAnalysis.registerCache(cacheRegistry, cacheConfig)
    }

    // The companion is named Factory, so its members are reachable as ReviewToolkit.Factory as
    // well as ReviewToolkit.
    companion object Factory {
        /** Keeps no rules: the default rule store for [ReviewToolkit] callers without one. */
        object EmptyRuleStore : ReviewRuleStore {
            /**
             * With listRules always empty, deleteRule always returns false, and saveRule discards the
             * rule, so nothing saved is ever listed.
             */
            override fun listRules(profileId: String): List<ReviewRule> = emptyList()

            override fun saveRule(profileId: String, rule: ReviewRule) {}

            override fun deleteRule(profileId: String, ruleId: String): Boolean = false
        }

        /** Builds the agent's tools: the allowed base tools plus the test, git and AST tools. */
        fun createTools(
            workspace: Workspace,
            client: ReviewClient,
            gitOpener: GitOpener,
            analyzerSource: () -> AstAnalyzerProfile<*>?,
            diagramLoader: DiagramLoader,
        ): List<AgentTool> {
            // Filtered base tools come first, then the test, git and AST tools, which are added
            // regardless of supportedTools.
            val analyzers = mutableListOf<AgentTool>()
            // Base tools whose names are not in supportedTools are dropped.
            BaseTools.create(workspace, client, diagramLoader)
                .filter { it.name in supportedTools }
                .forEach { analyzers += it }
            analyzers += TestFinderTool(TestFinder(workspace.path))
            analyzers += GitTool(gitOpener) { workspace.path }
            analyzers += AstAnalyzerTool(analyzerSource)
            return analyzers
        }

        /**
         * Builds a toolkit over [workspace] whose stores live under [dataDir]: `codereview.db`,
         * `github.json` and the `logs` directory. A non-blank `WTFCODE_GITHUB_API` in [env] is used
         * as the GitHub API base for every repository.
         */
        fun create(
            dataDir: Path,
            workspace: Workspace,
            reviewClient: ReviewClient,
            gitOpener: GitOpener,
            aiClient: AiClient,
            logger: Logger?,
            tracker: AnalysisTracker = AnalysisTracker.current(),
            env: Map<String, String> = System.getenv(),
            analyzerSource: () -> AstAnalyzerProfile<*>? = { null },
            gitScopeFinder: GitScopeFinder = GitScopeFinder(),
            diagramLoader: DiagramLoader =
                DiagramLoader(
                    opener = gitOpener,
                    rootProvider = { workspace.path },
                    fileSnapshot = { workspace.loadTree().files },
                    scopeFinder = gitScopeFinder,
                ),
            noHistoryCache: () -> GitHistoryCache? = { null },
            remoteSource: RemoteSource = TreeCache({ workspace.path }),
            extraAnalyzers: List<AnalyzerSpec> = emptyList(),
        ): ReviewToolkit {
            // Whitespace and trailing slashes are stripped before the blank check, so "  base// "
            // becomes "base" and a value of only spaces or slashes leaves apiBase null.
            val apiBase =
                env[GITHUB_API_SETTING]
                    ?.trim()
                    ?.trimEnd('/')
                    ?.takeIf { it.isNotBlank() }
            // One database backs the review, rule, run, verdict, baseline and goal stores, so they
            // all share its schema and file.
            val database =
                SqliteDatabase.open(
                    dataDir.resolve("codereview.db"),
                    ReviewDatabase.schema,
                )
            // This single store is both the verdict cache's store and the noise-rate store, so
            // noise rates are read from where verdicts are written.
            val store = VerdictStore(database)
            val tokens = GitHubTokens(dataDir.resolve("github.json"), env)
            // When apiBase is null, apiBaseResolver stays null and ReviewToolkit's own default applies;
            // otherwise every repository maps to the same base.
            return ReviewToolkit(
                workspace = workspace,
                client = reviewClient,
                aiClient = aiClient,
                logger = logger,
                reviewStore = SqliteReviewStore(database),
                tokens = tokens,
                gitOpener = gitOpener,
                apiBaseResolver = apiBase?.let { base -> { _: GitHubRepo -> base } },
                // Device sign-in goes to the same base as the API.
                deviceLogin = GitHubDeviceLogin(tokens, GitHubDeviceLogin.clientId(env), apiBase),
                settings =
                    ReviewSettings(
                        tools = createTools(
                            workspace = workspace,
                            client = reviewClient,
                            gitOpener = gitOpener,
                            analyzerSource = analyzerSource,
                            diagramLoader = diagramLoader,
                        ),
                        analyzerSet = AnalyzerSet(
                            analyzers =
                                BuiltInAnalyzers.all() +
                                    CustomRulesAnalyzer() +
                                    extraAnalyzers,
                        ),
                        verdictCache = VerdictCache(noiseRates = store),
                        logDir = dataDir.resolve("logs"),
                        tracker = tracker,
                        store = SqliteReviewRunStore(database),
                        underlyingModelId = ModelConfig.load(workspace.path),
                    ),
                ruleStore = SqliteRuleStore(database),
                repoRules = SqliteRepoRulesStore(database),
                remoteRules = RemoteClientImpl(remoteSource),
                gitScopeFinder = gitScopeFinder,
                diagramLoader = diagramLoader,
                noHistoryCache = noHistoryCache,
                noiseRateStore = store,
                baselineStore = BaselineStore(database),
                goalStore = GoalStore(database),
            )
        }

        /** The setting in `env` that holds the GitHub API base. */
        const val GITHUB_API_SETTING = "WTFCODE_GITHUB_API"

        /** The base tools the review agent may use. */
        private val supportedTools: Set<String> =
            setOf(
                "search_code",
                "find_symbol",
                "outline_file",
                "read_code",
                "find_references",
                "describe_class",
                "read_change",
            )
    }
}
