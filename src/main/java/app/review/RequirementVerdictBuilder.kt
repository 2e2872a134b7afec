package app.review

import com.altatix.client.response.RequirementVerdictResponse
import com.altatix.client.response.ReviewRequirement
import com.altatix.codereview.draft.write.DraftedVerdict

/** Pairs each requirement with the drafted verdict on it. Only known verdict
 * values count; a cited file must be one of the known files (otherwise the
 * citation is dropped and the verdict kept), and evidence goes only with an
 * unmet verdict. A requirement with no verdict lands on unclear. Pure. */
object RequirementVerdictBuilder {
  fun buildVerdicts(
    requirements: List<ReviewRequirement>,
    verdicts: List<DraftedVerdict>,
    files: Map<String, ChangedFile>,
  ): List<RequirementVerdictResponse> {
    // Unknown verdict values are dropped before grouping. Ids are trimmed and uppercased, so "r1 "
    // and "R1" fall in the same group.
    val judged = verdicts.filter { it.verdict.trim().lowercase() in RequirementVerdictResponse.VERDICTS }
      .groupBy { it.id.trim().uppercase() }
    return requirements.map { requirement ->
      // unmet outranks met, which outranks any other verdict on the same requirement.
      val verdict = judged[requirement.id.uppercase()].orEmpty()
        .firstOrNull { it.verdict.trim().lowercase() == "unmet" }
        ?: judged[requirement.id.uppercase()].orEmpty().firstOrNull { it.verdict.trim().lowercase() == "met" }
        ?: judged[requirement.id.uppercase()].orEmpty().firstOrNull()
      // Reached when no known verdict names this requirement.
      if (verdict == null) {
        RequirementVerdictResponse(
          requirementId = requirement.id,
          verdict = "unclear",
          why = "The review did not judge it: read the change against it, or review again.",
        )
      } else {
        // A citation to a file outside files becomes null while the verdict itself is kept.
        val file = verdict.file?.trim()?.takeIf { it in files }
        val verdictName = verdict.verdict.trim().lowercase()
        RequirementVerdictResponse(
          requirementId = requirement.id,
          verdict = verdictName,
          why = verdict.why.trim(),
          file = file,
          // A line is kept only with a cited file and a positive value.
          line = verdict.line?.takeIf { file != null && it > 0 },
          evidence = verdict.evidence?.takeIf { verdictName == "unmet" }
            ?.let { ReviewDraftMapper.toCommentEvidence(it, files, null) },
        )
      }
    }
  }
}
