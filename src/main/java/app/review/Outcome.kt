package app.review

/**
 * A success or a failure, each carrying a message.
 */
class Outcome private constructor(
    val success: Boolean,
    val message: String,
) {
    companion object {
        /**
         * With the constructor private, these factories are the only way in.
         */
        fun success(message: String): Outcome = Outcome(success = true, message = message)
        fun failure(message: String): Outcome = Outcome(success = false, message = message)
    }
}
