/*
 * Serves the persona catalog: lookups by id, and every persona ranked by how many changed files it
 * matches.
 */
package app.review

import com.altatix.client.response.ReviewPersonaResponse
import com.altatix.codereview.reviewer.ReviewPersona

/** The reviewer personas: the language personas, then the specialists. */
class ReviewPersonaRepository(
    private val personas: List<ReviewPersona> = PersonaCatalog.getPersonas() + InfraPersonaCatalog.getPersonas(),
) {
    /**
     * associateBy keeps the last persona for a repeated id, so findPersonas returns that one.
     */
    private val byId = personas.associateBy { it.id }
    /**
     * Built once from the constructor list along with byId, so both stay fixed for the
     * repository's lifetime.
     */
    private val order = PersonaOrder(personas)

    /** The personas with these ids, in the order asked, each once; unknown ids are dropped. */
    fun findPersonas(ids: List<String>): List<ReviewPersona> = ids.distinct().mapNotNull { byId[it] }

    /**
     * Every persona with the number of [changedFiles] it matches: those matching most files
     * first, ties in catalog order.
     */
    fun getPersonaResponses(changedFiles: List<String>): List<ReviewPersonaResponse> =
        personas
            .map { persona ->
                ReviewPersonaResponse(
                    id = persona.id,
                    name = persona.name,
                    description = persona.description,
                    files = changedFiles.count(persona.matches),
                )
            }
            .sortedWith(PersonaTieBreaker(FilesComparator(), order))
}
