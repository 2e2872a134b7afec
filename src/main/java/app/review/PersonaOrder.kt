package app.review

import com.altatix.client.response.ReviewPersonaResponse
import com.altatix.codereview.reviewer.ReviewPersona

/**
 * Orders persona responses by file count, descending.
 */
class FilesComparator : Comparator<ReviewPersonaResponse> {
    /** Passing b before a makes the order descending. */
    override fun compare(a: ReviewPersonaResponse, b: ReviewPersonaResponse): Int = compareValues(b.files, a.files)
}

/**
 * Breaks ties of [comparator] by each persona's position in [order]'s persona list.
 */
class PersonaTieBreaker(private val comparator: Comparator<ReviewPersonaResponse>, private val order: PersonaOrder) : Comparator<ReviewPersonaResponse> {
    override fun compare(a: ReviewPersonaResponse, b: ReviewPersonaResponse): Int {
        val primary = comparator.compare(a, b)
        if (primary != 0) return primary
        // A persona missing from order gets index -1, so it sorts first among ties.
        return compareValues(
            order.personas.indexOfFirst { it.id == a.id },
            order.personas.indexOfFirst { it.id == b.id },
        )
    }
}

/** The personas in the order that breaks ties: catalog order. */
class PersonaOrder(val personas: List<ReviewPersona>)
