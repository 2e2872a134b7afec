/*
 * Holds the kept draft comments, the number of proposals received, and notes on the dropped ones.
 */
package app.review

import com.altatix.codereview.store.DraftComment

class DraftReviewResult(val comments: List<DraftComment>, val totalCount: Int, val notes: List<String>)
