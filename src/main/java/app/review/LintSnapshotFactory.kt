/*
 * Builds a LinterSettings snapshot for one analysis request. It drops disabled rules from the
 * global and built-in rule sets, finds the project's linters, reads each linter's config text once
 * and builds one threshold table per linter kind. The rule severities, fixes and linter list are
 * packed alongside two stamps, each hashed with ScoreTable.fingerprint. The first stamp covers
 * every input that shapes the result; the second also covers the score table. The linter provider,
 * noise loader and score table can be injected for tests or other sources.
 */
package app.review

import com.altatix.codereview.health.NoiseRate
import com.altatix.codereview.health.NoiseState
import com.altatix.codereview.health.ScoreTable
import com.altatix.linter.project.ProjectLinter
import com.altatix.linter.rule.LoadedRules
import com.altatix.linter.threshold.ConfiguredThreshold

/** Builds the [LinterSettings] snapshot from a request and the loaded analyzers. */
class LintSnapshotFactory(
    private val scoreTable: ScoreTable = ScoreTable.loadTable(),
    private val noiseLoader: (String) -> Map<String, NoiseRate> = { emptyMap() },
    private val linterProvider: (AnalysisRequest) -> List<ProjectLinter> = ::discoverLinters
) {
    // Throws when the request has no repoPath, whereas the default linter discovery just returns
    // an empty list in that case.
    fun buildSnapshot(request: AnalysisRequest, analyzers: List<AnalyzerSpec>): LinterSettings {
        val root = request.repoPath
            ?: error("A snapshot of the rules needs the open folder.")
        val source = request.fileSource
        val overrides = RuleOverrides.read(request)
        // A rule is removed when "linter/<id>" is in the source's disabled set, the same key form
        // used for severity overrides below.
        val withoutDisabled = { loaded: LoadedRules -> withoutDisabledRules(source, loaded) }
        val global = withoutDisabled(RuleOverrides.toRules(overrides))
        val builtIn = withoutDisabled(DefaultRules.load())
        val linters = linterProvider(request)
        // Each config text is read once and reused for both the thresholds and the stamp.
        val configTexts = linters.associateWith { LinterConfigReader.configText(request, it.configFile) }
        // The null key matches no linter, because every linter has a kind, so its table has no
        // configured thresholds. When several linters share a kind, only the first one's
        // thresholds are used.
        val kinds = (listOf<ProjectLinter.Kind?>(null) + ProjectLinter.Kind.entries)
            .associateWith { kind ->
                val settings = linters.firstOrNull { it.kind == kind }
                    ?.let { readThresholds(it, configTexts[it]) }
                    ?: emptyList()
                ThresholdTable(settings, global, overrides, builtIn)
            }
        // Global rules come after built-in ones, so on a shared id the global severity wins, and
        // an explicit "linter/<id>" override beats both.
        val severityMap = (builtIn.rules + global.rules)
            .associate { it.id to (source.overrides["linter/${it.id}"] ?: it.severity) }
        // Sorting by id keeps the analyzers' list order out of the stamp.
        val ruleOptions =
            analyzers.sortedBy { it.id }.joinToString("|") { analyzer ->
                "${analyzer.id}:${analyzer.optionsFor(request)}"
            }
        val linterTable =
            linters.joinToString("|") { "${it.kind.id}:${it.state}:${it.configFile}:${configTexts[it].orEmpty()}" }
        // The parts are joined with a NUL separator, and each part is sorted so that map and set
        // order cannot change the stamp. Only noise entries in the NOT_CHARGED state count.
        val stamp = ScoreTable.fingerprint(
            listOf(
                kinds.entries.sortedBy { it.key?.id.orEmpty() }
                    .joinToString("|") { "${it.key?.id}=${it.value.summary()}" },
                linterTable,
                ruleOptions,
                source.disabled.sorted().joinToString(","),
                source.overrides.toSortedMap().toString(),
                source.version().toString(),
                noiseLoader(root.toString()).filterValues { it.state == NoiseState.NOT_CHARGED }.keys.sorted()
                    .joinToString(",")
            ).joinToString("\u0000")
        )
        // As with severities, a global rule's fix replaces a built-in fix with the same id.
        val fixes = (builtIn.rules + global.rules)
            .mapNotNull { rule -> rule.fix?.let { rule.id to it } }
            .toMap()
        // The second stamp also covers the score table's own stamp.
        return LinterSettings(kinds, severityMap, fixes, linters, stamp, ScoreTable.fingerprint("$stamp|${scoreTable.stamp}"))
    }

    private fun readThresholds(linter: ProjectLinter, text: String?): List<ConfiguredThreshold> {
        // A linter with no readable config text yields no thresholds, whatever its kind.
        if (text == null) return emptyList()
        return when (linter.kind) {
            // Detekt thresholds come only from .yml or .yaml files; any other extension gives
            // none.
            ProjectLinter.Kind.DETEKT ->
                if (linter.configFile.endsWith(".yml") || linter.configFile.endsWith(".yaml")) {
                    DetektThresholdReader.read(linter.configFile, text)
                } else {
                    null
                }

            ProjectLinter.Kind.ESLINT -> EslintThresholdReader.read(linter.configFile, text)
            ProjectLinter.Kind.RUFF -> RuffThresholdReader.read(linter.configFile, text)

            // Thresholds are not read from the config file for these linters.
            ProjectLinter.Kind.KTLINT,
            ProjectLinter.Kind.PYLINT,
            ProjectLinter.Kind.GOLANGCI_LINT,
            ProjectLinter.Kind.RUBOCOP,
            ProjectLinter.Kind.SWIFTLINT,
            ProjectLinter.Kind.PHPSTAN -> null
        }?.thresholds.orEmpty()
    }

    private companion object {
        private fun discoverLinters(request: AnalysisRequest): List<ProjectLinter> {
            // Without an open folder there is nothing to scan, so no linters are found.
            val root = request.repoPath ?: return emptyList()
            return LinterDiscovery().discover(root, LinterConfigReader.readerFor(request))
        }

        private fun withoutDisabledRules(
            source: RuleSet,
            rules: LoadedRules
        ): LoadedRules =
            rules.copy(rules = rules.rules.filterNot { "linter/${it.id}" in source.disabled })
    }
}
