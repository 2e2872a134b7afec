package app.review

/**
 * Reference to [LinterSettings.severityFor].
 */
internal class RuleFormatReference(
    private val settings: LinterSettings,
) {
    /** Returns the severity of one rule. */
    fun formatRule(ruleShortCode: String): String? =
        settings.severityFor(ruleShortCode)
}
