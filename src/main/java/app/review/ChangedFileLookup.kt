/*
 * Builds the diffs for every file named by the ordered cases once, on first use, and keeps them
 * for later lookups. editedLines reads from that map and, for a path outside it, builds a diff for
 * that single path. The service then collects the base-side and head-side lines of the resolved
 * file.
 */
package app.review

import app.review.BriefingService.PreparedReview

/**
 * The diffs a Sneak reads from: the files the ordered cases name, built when first asked for,
 * and the edited lines of one changed file.
 */
internal class ChangedFileLookup(
    private val service: BriefingService,
    private val baseRef: String,
    private val headRef: String,
    private val target: ReviewTarget,
    private val prepared: PreparedReview,
    ) {
	/**
	 * Null until the first loadFiles call finishes; afterward every call returns this map.
	 */
	private var files: Map<String, ChangedFile>? = null

	/**
	 * The diffs of the files the ordered cases name, built on the first call and kept for the
	 * later ones.
	 */
	suspend fun loadFiles(): Map<String, ChangedFile> =
		files ?: service.store
			.buildFileDiffs(
				baseRef,
				headRef,
				target.review,
				prepared.changeSet.ordered.flatMap { it.summary.files }.toSet(),
			).also { files = it }

	/**
	 * Returns null only when the path is in neither the loaded map nor the single-path diff build.
	 */
	suspend fun editedLines(path: String): BriefingReply? {
		// A path found only by the single-path build is not added to files, so asking for it again
		// builds it again.
		val byPath = loadFiles()
		// Fall back to building the diff for this single path when it is not in the loaded map
		val file = byPath[path]
			?: service.store.buildFileDiffs(baseRef, headRef, target.review, setOf(path))[path]
			?: return null
		// Base and head lines are both taken from the same resolved file.
		return BriefingReply(
			baseLines = service.collectBaseLines(file),
			headLines = service.collectHeadLines(file),
		)
	}
}
