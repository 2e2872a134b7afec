package app.review

/** AI is off or its model cannot be used; [code] says which (e.g. `AI_OFF`). */
class AiUnavailableException(
    val code: String,
    override val message: String,
) : RuntimeException(message)
