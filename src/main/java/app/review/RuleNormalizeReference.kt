package app.review

/**
 * Reference to [LinterSettings.fixFor].
 */
internal class RuleNormalizeReference(
    private val settings: LinterSettings,
) {
    /** Returns the short name for a rule. */
    fun normalizeRule(rule: String): String? =
        settings.fixFor(rule)
}
