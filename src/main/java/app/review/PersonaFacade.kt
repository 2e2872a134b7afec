/*
 * Fulfils ReviewPersonaProvider by passing both calls straight to one ReviewPersonaRepository,
 * created when the object is first used, with no logic of its own.
 */
package app.review

import com.altatix.client.response.ReviewPersonaResponse
import com.altatix.codereview.reviewer.ReviewPersona

object PersonaFacade : ReviewPersonaProvider {
  override fun findPersonas(ids: List<String>): List<ReviewPersona> =
    repository.findPersonas(ids)

  override fun getPersonaResponses(changedFiles: List<String>): List<ReviewPersonaResponse> =
    repository.getPersonaResponses(changedFiles)

  private val repository = ReviewPersonaRepository()
}
