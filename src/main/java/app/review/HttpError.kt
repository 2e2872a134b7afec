package app.review

/** An error that carries an HTTP status and a typed code. */
class HttpError(
    val code: String,
    override val message: String,
    val status: Int = 400,
) : RuntimeException(message)
