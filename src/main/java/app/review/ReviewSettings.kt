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
    val analyzerSet: AnalyzerSet = AnalyzerSet(emptyList()),
    val verdictCache: VerdictCache = VerdictCache(),
    val contextBuilder: ChangeContextBuilder? = null,
    val contextBudget: Int = 12_000,
    val timeout: Duration = Duration.ofSeconds(20),
    /** Where replies that could not be parsed are kept; null keeps none. */
    val logDir: Path? = null,
    val tracker: AnalysisTracker = AnalysisTracker.create(),
    val pollIntervalMs: Long = 250,
    val store: ReviewRunStore = InMemoryRunStore(),
    val underlyingModelId: String? = null,
) {
    companion object {
        /** The model tier for short, cheap calls. */
        const val LIGHT = "light"
    }
}
