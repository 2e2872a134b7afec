package app.review

import com.altatix.client.response.ChangeSide
import com.altatix.client.response.ReviewFinding

/**
 * One finding, located.
 */
class ReviewAnchor(
    val filePath: String,
    val text: String,
    val startLine: Int?,
    val suggestion: String?,
    val endLine: Int?,
    val labels: Set<String>,
    val category: String,
    val fromSide: ChangeSide?,
    val toSide: ChangeSide?,
    val severity: String?,
    val evidence: List<String>,
    val reviewFindings: List<ReviewFinding>,
)
