package app.review

/** One diff to review: an id, its title and its changed files. */
class ReviewInput(
    val id: String,
    val title: String,
    val files: List<ChangedFile>,
)
