package app.review

import com.altatix.client.response.CodeLocation

/**
 * Pairs [filePath] with its [location].
 */
class CodeLocationRef(
	val filePath: String,
	val location: CodeLocation,
)
