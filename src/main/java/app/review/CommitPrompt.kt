package app.review

/** The standing instructions for the commit-message drafter. */
internal object CommitPrompt {
    /** The command's standing instructions, followed by the note from [PromptFence]. */
    private val commitPrompt: String =
        "You write a Git commit message for the staged change you are shown. First line: an imperative summary under 72 characters, no trailing period. Then a blank line and, when the change is more than trivial, a short body: what changed and why, as a few lines or \"- \" bullets wrapped at 72 characters.\nDescribe only what the diff shows. No code fences, no quotes around the message, nothing but the message.\n\n" +
            PromptFence.fenceNote()

    /** The full drafting prompt: these instructions, then the note from [PromptFence]. */
    fun prompt(): String = commitPrompt
}
