package app.review

/** One diff to review: a label, its source and its changed files. */
class ReviewInput(
    val label: String,
    val source: String,
    val files: List<ChangedFile>,
)
