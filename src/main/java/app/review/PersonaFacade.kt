package app.review

import com.altatix.client.response.ReviewPersonaResponse
import com.altatix.codereview.reviewer.ReviewPersona

object PersonaFacade : ReviewPersonaProvider {
  override fun findPersonas(ids: List<String>): List<ReviewPersona> =
    repository.findPersonas(ids)

  override fun getPersonaResponses(ids: List<String>): List<ReviewPersonaResponse> =
    repository.getPersonaResponses(ids)

  /**
   * One repository instance is created with the object and shared by both calls.
   */
  private val repository = ReviewPersonaRepository()
}
