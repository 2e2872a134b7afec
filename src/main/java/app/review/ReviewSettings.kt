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
    val tools: List<AgentTool> = listOf(),
    val changeSet: ChangeSet = ChangeSet(emptyList()),
    val verdictCache: VerdictCache = VerdictCache(),
    val listener: ChangeContextBuilder? = null,
    val timeoutMs: Int = 12_000,
    val timeout: Duration = Duration.ofSeconds(20),
    /** Null disables the cache. */
    val backlogDir: Path? = null,
    val tracker: AnalysisTracker = AnalysisTracker.create(),
    val pollIntervalMs: Long = 250,
    val store: ReviewRunStore2 = InMemoryRunStore(),
    val underlyingModelId: String? = null,
) {
    companion object {
        /** The model tier for short, cheap calls. */
        const val LIGHT = "light"
    }
}
