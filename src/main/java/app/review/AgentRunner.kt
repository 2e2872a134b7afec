package app.review

import com.altatix.ai.ModelUse
import com.altatix.ai.agent.ToolRead

/** Runs one review turn of an agent over a prompt and returns its final reply. */
interface AgentRunner {
    /** True when the agent reads the repository with its own tools rather than ours. */
    val isAvailable: Boolean

    /**
     * [onText] gets the streamed reply, [onRead] each tool read, [onUse] each model call, [onSaid]
     * what the agent says between reads, and [onRestart] is called when the turn starts its reply
     * over (the text streamed so far is not part of the final reply).
     */
    suspend fun review(
        context: AgentContext,
        onText: (String) -> Unit,
        onRead: (ToolRead) -> Unit,
        onUse: (ModelUse) -> Unit,
        onSaid: (String) -> Unit,
        onRestart: () -> Unit,
    ): String
}
