package app.review

import com.altatix.client.response.CodeLocation
import com.altatix.client.response.ReviewDiffResponse
import com.altatix.client.response.ReviewCaseResponse
import com.altatix.client.response.ReviewResponse

/**
 * The host's review engine over the open folder. A range is `base..head`; `head` may be
 * `WORKTREE`, the working tree.
 */
interface ReviewClient {
    /** The review envelope of the range: both ends, the changed files and the cases. */
    suspend fun fetchReview(base: String, head: String): ReviewResponse

    /** The range's envelope without waiting for its cases. */
    suspend fun compare(base: String, head: String): ReviewResponse

    /** One changed file's base and head texts with the line edits between them. */
    suspend fun fetchDiff(base: String, head: String, path: String, oldPath: String?): ReviewDiffResponse

    /** The engine's account of one case, or of the whole range when [caseId] is `null`. */
    suspend fun fetchReply(base: String, head: String, caseId: String?): Reply?

    /** One case with the symbol changes it is made of. */
    suspend fun fetchCase(base: String, head: String, caseId: String): ReviewCaseResponse?

    class Reply(val text: String?, val locations: List<CodeLocation>?)
}
