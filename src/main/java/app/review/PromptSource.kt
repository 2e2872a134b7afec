/*
 * Declares a generic prompt source with a purpose, optional notes and summarization.
 */
package app.review

/** A source of prompts of one purpose, with optional notes, that can summarize its input. */
interface PromptSource<T> {
    val purpose: String
    val notes: String?

    fun summarize(input: T): String
}
