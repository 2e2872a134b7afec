/*
 * Checks a custom lint rule without running it on files: blank fields and an unknown severity each
 * add a problem, and a present pattern is tried on the empty string and on the rule's match and
 * pass examples.
 */
package app.review

import com.altatix.linter.LintRule

/** What makes a custom rule unfit to keep, found from the rule alone: its fields, its pattern, its own examples. */
object RuleProblemFinder {

    /** The problems of [rule], each a short clause; empty when there are none. */
    fun find(rule: LintRule): List<String> = buildList {
        if (rule.id.isBlank()) add("it has no id")
        if (rule.title.isBlank()) add("it has no title")
        if (rule.message.isBlank()) add("it has no message")
        if (rule.severity !in LintRule.SEVERITIES) {
            add("its severity '${rule.severity}' is not one of ${LintRule.SEVERITIES.joinToString(", ")}")
        }
        val regex = (rule.check as? RegexCheck)?.patternRule()
        if (regex == null) {
            add("it has no pattern")
            // Without a regex the example checks cannot run, so the list ends with the field
            // problems and this one.
            return@buildList
        }
        if (regex.containsMatchIn("")) add("its pattern matches an empty line, so it matches every line")
        rule.examples.match.filterNot { regex.containsMatchIn(it) }
            .forEach { add("it does not match its example \"${it.trim().take(80)}\"") }
        rule.examples.pass.filter { regex.containsMatchIn(it) }
            .forEach { add("it matches \"${it.trim().take(80)}\", a line it should pass") }
    }
}
