package app.review

/**
 * How the in-process agent loop frames a review: the purpose names of its reading rounds and of its
 * drafting turn, the nudge that ends the reading, and the instructions about the tools, built from
 * the round count, the tools' titles and the skills' guidelines.
 */
class PromptTemplate(
    val readingPurpose: String,
    val draftingPurpose: String,
    val draftNudge: String,
    val buildInstructions: (Int, List<String>, String) -> String,
)
