/*
 * Picks the limit for a metric: the last configured value wins, otherwise the built-in default
 * applies, and none is given when the metric's rule is in neither loaded rule set. summary renders
 * every input that decides a limit as one text, sorting overrides by key so map order does not
 * change it.
 */
package app.review

import com.altatix.linter.metric.Metric
import com.altatix.linter.rule.LoadedRules
import com.altatix.linter.threshold.ConfiguredThreshold
import com.altatix.linter.threshold.Threshold
import com.altatix.sourceparser.Language

/**
 * The limits in force for one linter kind: a limit from the linter's configuration wins over the
 * built-in one. A metric whose rule is neither built in nor global (it was disabled) has none.
 */
class ThresholdTable(
    private val configured: List<ConfiguredThreshold>,
    private val global: LoadedRules,
    private val overrides: Map<String, String>,
    private val builtIn: LoadedRules,
) {
    fun forMetric(metric: Metric, language: Language): Threshold? {
        // getValue throws if a metric has no entry in DefaultRules.ruleFor.
        val rule = DefaultRules.ruleFor.getValue(metric)
        if ((builtIn.rules + global.rules).none { it.id == rule }) return null
        // The language argument is not consulted. Only the metric picks the configured limit.
        val set = configured.lastOrNull { it.metric == metric }
        if (set != null) return Threshold(set.max, rule, set.definedIn)
        return Threshold(DefaultRules.builtInMax.getValue(metric), rule, "built-in")
    }

    /** Everything that decides a limit, as text for the rules stamp. */
    fun summary(): String =
        configured.joinToString(",") { "${it.metric.id}=${it.max}@${it.definedIn}" } + ";" +
            (builtIn.rules + global.rules).joinToString(",") { "${it.id}:${it.severity}" } + ";" +
            overrides.toSortedMap().toString()
}
