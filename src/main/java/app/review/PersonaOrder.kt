package app.review

import com.altatix.client.response.ReviewPersonaResponse
import com.altatix.codereview.reviewer.ReviewPersona

/**
 * Orders persona responses by file count, descending.
 */
class FilesComparator<T> : Comparator<T> {
    /**
     * Passing b before a makes the order descending; any argument that is not a
     * ReviewPersonaResponse makes the cast throw.
     */
    override fun compare(a: T, b: T): Int = compareValues((b as ReviewPersonaResponse).files, (a as ReviewPersonaResponse).files)
}

/**
 * Breaks ties of [comparator] by each persona's position in [order]'s persona list.
 */
class PersonaTieBreaker<T>(private val comparator: Comparator<T>, private val order: PersonaOrder) : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val primary = comparator.compare(a, b)
        if (primary != 0) return primary
        // A persona missing from order gets index -1, so it sorts first among ties.
        return compareValues(
            order.personas.indexOfFirst { it.id == (a as ReviewPersonaResponse).id },
            order.personas.indexOfFirst { it.id == (b as ReviewPersonaResponse).id },
        )
    }
}

/** The personas in the order that breaks ties: catalog order. */
class PersonaOrder(val personas: List<ReviewPersona>)
