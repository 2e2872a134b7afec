package app.review

import com.altatix.client.response.CodeLocation
import com.altatix.client.response.ReviewCaseSummary

/** A review case with the code locations it points at. */
class CaseWithLocations(
    val caseSummary: ReviewCaseSummary,
    val title: String?,
    val locations: List<CodeLocation>,
)
