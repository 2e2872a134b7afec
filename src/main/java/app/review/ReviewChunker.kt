/*
 * Splits the changed files of a review into chunks of sections. When the response has stories,
 * each chapter claims the reviewable files it mentions and DiffPacker batches them into sections.
 * Unclaimed files become "To skim" sections. Without stories, the files are packed into numbered
 * parts instead. Sections are then grouped into chunks under an estimated-size budget, and the
 * chunk count is capped by merging the tail.
 */
package app.review

import com.altatix.client.response.SneakResponse

object ReviewChunker {

    fun plan(
        response: SneakResponse?,
        changed: Map<String, ChangedFile>,
        citable: Set<String>,
        maxChunks: Int = 8,
    ): List<ReviewChunk> {
        // Files DiffPacker excludes never reach a chapter or the leftovers.
        val reviewable = changed.filterKeys { !DiffPacker.isExcluded(it) }
        if (response == null || response.stories.isEmpty()) {
            // Without stories, every changed file is packed into parts. Each part is one section,
            // titled with its file base names cut to 80 characters.
            val fallback = DiffPacker.packIntoBatches(changed.values.toList(), citable)
                .mapIndexed { i, files ->
                    ReviewChunk(listOf(ReviewInput("part-${i + 1}", "Part ${i + 1}: " + files.joinToString { fileBaseName(it) }.take(80), files)))
                }
            return limitChunks(fallback, maxChunks)
        }

        val assigned = mutableSetOf<String>()
        val sections = mutableListOf<ReviewInput>()
        for (story in response.stories) {
            for (chapter in story.chapters) {
                // Joins chapter files, symbol files and test paths, and keeps the first mention of
                // each.
                val wanted = (chapter.files.map { it.path } + chapter.symbols.map { it.file } + chapter.tests.map { it.path })
                    .distinct()
                // Each file goes to the first chapter that mentions it.
                val files = wanted.filter { it in reviewable && assigned.add(it) }
                if (files.isEmpty()) continue
                // For example, story "A" chapter 2 gives ids "A2", "A2-2" and "A2-3" over three
                // batches, and titles ending "(2 of 3)".
                val sectionId = "${story.id}${chapter.number}"
                val batches = DiffPacker.packIntoBatches(files.map { reviewable.getValue(it) }, citable)
                batches.forEachIndexed { i, batch ->
                    sections += ReviewInput(
                        id = if (i == 0) sectionId else "$sectionId-${i + 1}",
                        title = if (batches.size == 1) chapter.title else "${chapter.title} (${i + 1} of ${batches.size})",
                        files = batch,
                    )
                }
            }
        }
        // Reviewable files that no chapter claimed, in map order.
        val leftovers = reviewable.filterKeys { it !in assigned }.values.toList()
        DiffPacker.packIntoBatches(leftovers, citable).forEachIndexed { i, batch ->
            sections += ReviewInput(
                id = "rest-${i + 1}",
                title = "To skim: " + batch.joinToString { skimFileName(it) }.take(80),
                files = batch,
            )
        }

        // Groups sections into chunks whose estimated size stays within the budget.
        val budget = 60_000
        val chunks = mutableListOf<MutableList<ReviewInput>>()
        var size = 0
        for (section in sections) {
            val sectionSize = section.files.sumOf { DiffPacker.estimateSize(it) }
            // A new chunk starts when adding the section would pass 60,000. Sizes 40k, 30k and 10k
            // give chunks [40k] and [30k, 10k]. A section larger than the budget ends up alone in
            // its own chunk.
            if (chunks.isEmpty() || size + sectionSize > budget) {
                chunks += mutableListOf<ReviewInput>()
                size = 0
            }
            chunks.last() += section
            size += sectionSize
        }
        return limitChunks(chunks.map { ReviewChunk(it) }, maxChunks)
    }

    // Everything past the limit is merged into the last chunk.
    private fun limitChunks(chunks: List<ReviewChunk>, maxChunks: Int): List<ReviewChunk> {
        if (chunks.size <= maxChunks) return chunks
        // With maxChunks 8 and 11 chunks, chunks 1 to 7 stay as they are. The sections of chunks 8
        // to 11 form the eighth chunk, which can then pass the size budget.
        val kept = chunks.take(maxChunks - 1)
        val overflow = chunks.drop(maxChunks - 1).flatMap { it.sections }
        return kept + ReviewChunk(overflow)
    }

    private fun fileBaseName(file: ChangedFile): String = file.path.substringAfterLast('/')

    private fun skimFileName(file: ChangedFile): String = file.path.substringAfterLast('/')
}
