package app.review

/** An error that carries an HTTP status and a typed code. */
class ApiException(
    val code: String,
    override val message: String,
    val status: Int = 400,
) : RuntimeException(message)

/** The same error under its older name. */
typealias HttpError = ApiException
