/*
 * Pairs each structure metric with the id of the rule that charges it and a built-in limit. load
 * builds the matching rule definitions with title, severity and suggested fix. The ids in ruleFor
 * match the LintRule ids in load one for one, so a new metric needs an entry in both maps and a
 * rule in load.
 */
package app.review

import com.altatix.linter.LintRule
import com.altatix.linter.metric.Metric
import com.altatix.linter.rule.LoadedRules

/** The built-in structure rules: one per metric, with its severity, built-in limit and fix. */
object DefaultRules {
    /** The rule that charges each metric. */
    val ruleFor: Map<Metric, String> = mapOf(
        Metric.FUNCTION_LINES to "long-function",
        Metric.NESTING_DEPTH to "deep-nesting",
        Metric.CONDITION_PARTS to "complex-condition",
        Metric.PARAMETERS to "long-parameter-list",
        Metric.REPEATED_BLOCK_LINES to "repeated-block",
        Metric.CLASS_COHESION to "low-cohesion",
    )

    /** The built-in limit of each metric. */
    val builtInMax: Map<Metric, Int> = mapOf(
        Metric.FUNCTION_LINES to 60,
        Metric.NESTING_DEPTH to 4,
        Metric.CONDITION_PARTS to 4,
        Metric.PARAMETERS to 6,
        Metric.REPEATED_BLOCK_LINES to 12,
        Metric.CLASS_COHESION to 2,
    )

    /**
     * Builds a new LoadedRules on every call; the built-in structure rules are graded concern or
     * nit, never blocker.
     */
    fun load(): LoadedRules = LoadedRules(
        listOf(
            LintRule(id = "long-function", title = "Long function", severity = "concern",
                fix = "Split the function into smaller steps with names that say what each does."),
            LintRule(id = "deep-nesting", title = "Deep nesting", severity = "concern",
                fix = "Return early or move the inner blocks into functions of their own."),
            LintRule(id = "complex-condition", title = "Complex condition", severity = "concern",
                fix = "Give parts of the condition names, as variables or small functions."),
            LintRule(id = "long-parameter-list", title = "Long parameter list", severity = "nit",
                fix = "Group parameters that travel together into one type."),
            LintRule(id = "repeated-block", title = "Repeated block", severity = "concern",
                fix = "Move the repeated lines into one function and call it from each place."),
            LintRule(id = "low-cohesion", title = "Low cohesion", severity = "nit",
                fix = "Split the class along the groups of methods that share fields."),
        ),
    )
}
