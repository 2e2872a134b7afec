/*
 * Pairs a review case summary with its located findings.
 */
package app.review

import com.altatix.client.response.ReviewCaseSummary

class CaseFindings(
    val summary: ReviewCaseSummary,
    val findings: List<ReviewAnchor>,
)
