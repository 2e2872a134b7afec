package app.review

/**
 * Reference to [LinterSettings.fixFor].
 */
internal class RuleNormalizeReference(
    private val settings: LinterSettings,
) {
    /** Returns how to fix what a rule finds. */
    fun normalizeRule(rule: String): String? =
        settings.fixFor(rule)
}
