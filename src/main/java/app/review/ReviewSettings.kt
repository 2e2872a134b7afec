package app.review

import java.nio.file.Path
import java.time.Duration

/**
 * Settings for the review feature. Every value has a default.
 */
class ReviewSettings(
    val personaProvider: ReviewPersonaProvider = PersonaFacade,
    val lensProvider: ReviewLensProvider = LensCatalog,
    val skillCatalog: SkillCatalog = ReviewSkills,
    val analyzers: List<Analyzer> = listOf(),
    val options: ChangeSet = ChangeSet(emptyList()),
    val limits: VerdictCache = VerdictCache(),
    val listener: ChangeContextBuilder? = null,
    val timeoutMs: Int = 12_000,
    val timeout: Duration = Duration.ofSeconds(20),
    /** Null disables the cache. */
    val cacheDir: Path? = null,
    val retryPolicy: AnalysisTracker = AnalysisTracker.create(),
    val pollIntervalMs: Long = 250,
    val logger: ReviewRunStore2 = InMemoryRunStore(),
)
