package app.review

/**
 * Produces the prompt for one review draft.
 */
class ReviewPrompt(
    private val input: AgentContext,
) : PromptSource<AgentContext> {

    /**
     * Key identifying this prompt source.
     */
    override val purpose: String = "review-draft"

    /**
     * Notes for this source; null when there are none.
     */
    override var notes: String? = null
        private set


    /**
     * Placeholder text; empty for this source.
     */
    val placeholder: String = ""

    /**
     * Composes a standalone prompt: the context's text plus the folder access rules.
     */
    fun buildPrompt(): String {
        return buildString {
            // Trimming drops any trailing newline, so exactly one blank line separates the text
            // from the rules.
            appendLine(input.promptText().trim())
            appendLine()
            append(folderAccessRules)
        }
    }

    /**
     * This parameter shadows the constructor's input, so it summarizes the context passed in, not
     * the held one.
     */
    override fun summarize(input: AgentContext): String {
        return input.summary()
    }

    companion object {
        /**
         * The rules come last, after the context's request for the JSON review object they refer
         * to.
         */
        private const val folderAccessRules = """# Folder access
- This repository is open read-only. Use your native read/search tools only when needed to verify callers, callees, tests, or git history for a concrete break or requirement—keep reads minimal and targeted.
- Never edit files or run builds, tests, or installs.
- Return only the single JSON review object requested above."""
    }
}
