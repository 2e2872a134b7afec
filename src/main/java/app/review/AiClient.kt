/*
 * Declares the host's model as the library sees it: suspend chat calls tagged with the job asking,
 * a ChatModel per tier, and a Settings snapshot. The methods state, status, modelInfo and
 * currentConfig all default to settings, so an implementation only has to supply settings.
 */
package app.review

import dev.langchain4j.model.chat.ChatModel
import dev.langchain4j.model.chat.request.ChatRequest
import dev.langchain4j.model.chat.response.ChatResponse

/** The host's AI model: chat calls by kind, a model per tier, and the current settings. */
interface AiClient {
    /** One chat call; [kind] names the job asking (e.g. `commit-message`). */
    suspend fun chat(kind: String, request: ChatRequest): ChatResponse

    /** The model of a tier, e.g. [ReviewSettings.LIGHT]. */
    fun chatModel(tier: String): ChatModel

    /** Whether AI is on, and which provider and models answer. */
    fun settings(): Settings

    /** The same as [settings]. */
    fun state(): Settings = settings()

    /** The same as [settings]. */
    fun status(): Settings = settings()

    /** The same as [settings]. */
    fun modelInfo(): Settings = settings()

    /** The same as [settings]. */
    fun currentConfig(): Settings = settings()

    /**
     * A plain class rather than a data class, so two snapshots compare by identity; lightModel may
     * be null.
     */
    class Settings(
        val available: Boolean,
        val provider: String,
        val model: String,
        /** The thinking level; blank or `default` when none is set. */
        val thinking: String,
        val lightModel: String?,
    )
}
