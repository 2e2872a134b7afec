package app.review

import app.review.BriefingService.PreparedReview
import kotlin.jvm.internal.Ref

internal class OverviewLookupLambda(
    private val service: BriefingService,
    private val rootId: String,
    private val scopeId: String,
    private val responseHolder: ReviewTarget,
    private val cache: Ref.ObjectRef<Map<String, ChangedFile>>,
    private val owner: PreparedReview,
    ) {
	/**
	 * Returns null only when the key is in neither the loaded map nor the single-key diff build.
	 */
	suspend fun invokeWithKey(key: String): BriefingReply? {
		val byKey = BriefingService.loadFileMap(
			cache, service, rootId,
			scopeId, responseHolder, owner,
		)
		// Fall back to building the diff for this single key when it is not in the loaded map
		val file = byKey[key]
			?: service.store.buildFileDiffs(rootId, scopeId, responseHolder.review, setOf(key))[key]
			?: return null
		// Base and head lines are both taken from the same resolved file.
		return BriefingReply(
			baseLines = service.collectBaseLines(file),
			headLines = service.collectHeadLines(file),
		)
	}
}
