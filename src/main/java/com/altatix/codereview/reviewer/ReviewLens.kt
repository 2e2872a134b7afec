package com.altatix.codereview.reviewer

/**
 * Plain data holder; as a data class, equality compares all four fields.
 */
data class ReviewLens(
    val id: String,
    val label: String,
    val description: String,
    val checklist: String,
) {
    companion object {
        /** The catalog's form: [name] is the label and [summary] the description. */
        operator fun invoke(id: String, name: String, summary: String, checklist: String): ReviewLens =
            ReviewLens(id = id, label = name, description = summary, checklist = checklist)
    }
}
