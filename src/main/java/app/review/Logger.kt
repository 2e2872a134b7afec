package app.review

import com.altatix.assistant.chat.ReviewThread

/** The host's store of review threads (conversations anchored in a change). */
interface Logger {
    /** The threads kept for the workspace folder and the range `base..head`. */
    suspend fun fetchThreads(workspace: String, base: String, head: String): List<ReviewThread>
}

/** The thread store under the name the review plan uses. */
typealias ThreadStore = Logger
