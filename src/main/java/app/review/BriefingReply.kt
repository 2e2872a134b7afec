package app.review

/** The lines of one changed file that its edits touch, on the base and on the head side. */
class BriefingReply(
    val baseLines: List<String>,
    val headLines: List<String>,
)
