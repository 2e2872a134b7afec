/*
 * Data-class equality covers all three parts, while version() hashes the custom rules as lists of
 * their fields rather than as the rule objects, so rules built alike give the same number.
 */
package app.review

import com.altatix.staticanalysis.pattern.PatternRule

/**
 * The rule set of one repository folder, as the applied rule profile and the custom rules give it:
 * the disabled rule keys, the severity overrides by rule key, and the folder's own pattern rules.
 */
data class RuleSet(
    val disabled: Set<String> = emptySet(),
    val overrides: Map<String, String> = emptyMap(),
    val custom: List<PatternRule> = emptyList(),
) {
    /**
     * Changes whenever any part of the rule set changes; cached analyses are keyed by it. A rule's
     * pattern counts by its text, as a [Regex] hashes by identity.
     */
    fun version(): Int = listOf(
        disabled, overrides,
        custom.map { listOf(it.id, it.title, it.severity, it.pattern, it.message, it.extensions, it.tests, it.custom) },
    ).hashCode()

    companion object {
        // One shared instance, so every call of empty() returns the same object.
        private val EMPTY = RuleSet()

        /** No profile and no custom rules. */
        fun empty(): RuleSet = EMPTY
    }
}
