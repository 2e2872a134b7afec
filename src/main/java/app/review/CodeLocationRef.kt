package app.review

import com.altatix.client.response.CodeLocation

/**
 * Pairs a [caption] with its [location].
 */
class CodeLocationRef(
	val caption: String,
	val location: CodeLocation,
)
