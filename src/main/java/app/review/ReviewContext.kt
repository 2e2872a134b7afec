package app.review

import com.altatix.codereview.reviewer.ReviewLens
import com.altatix.codereview.reviewer.ReviewPersona
import com.altatix.codereview.reviewer.Strictness

/** What a skill's check decides on: the review's strictness, personas, lenses, tags and whether static analysis is on. */
class ReviewContext(
    val strictness: Strictness,
    private val personas: List<ReviewPersona>,
    private val lenses: List<ReviewLens>,
    val tags: List<String>,
    val staticAnalysisEnabled: Boolean,
) {
    /**
     * Ids are compared exactly and case-sensitively. If the list is empty, the result is false.
     */
    fun hasPersona(id: String): Boolean = personas.any { it.id == id }
    fun hasLens(id: String): Boolean = lenses.any { it.id == id }
}
