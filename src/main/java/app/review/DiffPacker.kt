package app.review

/**
 * Packs changed files into prompt-sized batches and renders a batch into the diff block of a
 * prompt.
 */
internal object DiffPacker {
    /**
     * Budgets are counted in characters of rendered text, newlines included.
     */
    private const val BATCH_BUDGET_CHARS: Int = 60_000
    private const val HUNK_BUDGET_CHARS: Int = 12_000

    /**
     * Changes never worth review-diffing: generated code, lockfiles, minified assets, build
     * output, vendored code and the Gradle wrapper scripts.
     */
    private val SKIP_PATH_PATTERNS: List<Regex> =
        listOf(
            Regex(
                "(^|/)(package-lock\\.json|pnpm-lock\\.yaml|yarn\\.lock|bun\\.lockb|" +
                    "Cargo\\.lock|poetry\\.lock|Pipfile\\.lock|composer\\.lock|" +
                    "Gemfile\\.lock|go\\.sum|gradle\\.lockfile|uv\\.lock)$",
            ),
            Regex("\\.(min\\.js|min\\.css|map|snap|pb\\.go|g\\.dart|svg|lock)$"),
            Regex("(^|/)(dist|build|vendor|node_modules|generated|__generated__|\\.next|target)/"),
            Regex("(^|/)gradlew(\\.bat)?$"),
        )

    /** Whether a file is generated, a lockfile or a similar artifact that is not reviewed. */
    fun isExcluded(path: String): Boolean = SKIP_PATH_PATTERNS.any { it.containsMatchIn(path) }

    /** The note listed in place of a skipped file. */
    fun skippedNote(path: String): String = "$path: generated or a lockfile"

    /** The approximate size of one file as it goes into a prompt, for packing. */
    fun estimateSize(file: ChangedFile): Int =
        truncateHunks(file, BATCH_BUDGET_CHARS).text.length + file.path.length + 20

    /**
     * Packs files into batches within the batch budget; a file over the budget gets a batch of
     * its own. Skipped files are left out. Files in [reviewed] come first, then by path.
     */
    fun packIntoBatches(
        files: List<ChangedFile>,
        reviewed: Set<String>,
    ): List<List<ChangedFile>> {
        val batches = mutableListOf<MutableList<ChangedFile>>()
        var current = mutableListOf<ChangedFile>()
        var currentSize = 0
        val ordered =
            files
                .filterNot { isExcluded(it.path) }
                .sortedWith(compareByDescending<ChangedFile> { it.path in reviewed }.thenBy { it.path })
        for (file in ordered) {
            val size = estimateSize(file)
            // Adding to an empty batch regardless of size means an oversized file gets a batch of
            // its own and no batch is ever empty. With sizes 50k, 20k and 70k, the batches are
            // [50k], [20k] and [70k].
            if (current.isEmpty() || currentSize + size <= BATCH_BUDGET_CHARS) {
                current += file
                currentSize += size
            } else {
                batches += current
                current = mutableListOf(file)
                currentSize = size
            }
        }
        // An empty or fully excluded input gives no batches.
        if (current.isNotEmpty()) batches += current
        return batches
    }

    /**
     * Renders [files] into the diff block of a prompt, within the batch budget, files in
     * [reviewed] first. A file that does not fit, or of which no hunk fits, contributes a note
     * instead of a diff; a skipped file contributes its skip note. For every file shown, the
     * number of hunks shown is recorded.
     */
    fun buildPrompt(
        files: List<ChangedFile>,
        reviewed: Set<String>,
    ): PackedDiff {
        val sections = mutableListOf<String>()
        val diffPositions = mutableMapOf<String, Int>()
        val diffBlock = StringBuilder()
        var budget = BATCH_BUDGET_CHARS
        val ordered =
            files.sortedWith(
                compareBy(
                    { it.path !in reviewed },
                    { it.path },
                ),
            )
        for (file in ordered) {
            // Once the budget reaches zero, every later file that is not excluded is reported as
            // over the budget.
            val chunk = if (!isExcluded(file.path) && budget > 0) truncateHunks(file, budget) else null
            val over =
                when {
                    isExcluded(file.path) -> {
                        sections += skippedNote(file.path)
                        continue
                    }
                    chunk == null -> true
                    // no hunk is shown at all: nothing of it was reviewed, same as a file that
                    // does not fit
                    chunk.hunkCount == 0 && file.hunks.isNotEmpty() -> true
                    else -> {
                        if (chunk.note != null) sections += chunk.note
                        diffBlock.append("### ${file.path} (${file.status})\n")
                        // ReviewLineScope uses this count to anchor only the hunks that were
                        // shown.
                        diffPositions[file.path] = chunk.hunkCount
                        diffBlock.append(chunk.text).append('\n')
                        false
                    }
                }
            if (over) sections += "${file.path}: over the size budget"
            // The budget never goes below zero: a chunk's text is capped by the budget it was
            // given. The header line is not charged against it.
            if (!over) budget -= chunk!!.text.length
        }
        return PackedDiff(
            text = diffBlock.toString(),
            notes = sections,
            hunkCounts = diffPositions,
        )
    }

    /**
     * A file's changes as shown, taken from the top a whole hunk at a time, with the number of
     * hunks shown and a note on what was left out. A hunk that does not fit ends what is shown.
     */
    private class HunkChunk(
        val text: String,
        val hunkCount: Int,
        val note: String?,
    )

    private fun truncateHunks(
        file: ChangedFile,
        budget: Int,
    ): HunkChunk {
        /**
         * Hunk 1 may use the whole budget, but later hunks must keep the total under cap. With a
         * budget of 60,000, a 20,000-char hunk 1 fits, and every later hunk is then cut off.
         */
        val cap = minOf(HUNK_BUDGET_CHARS, budget)
        val text = StringBuilder()
        for ((i, hunk) in file.hunks.withIndex()) {
            val rendered = DiffHunks.renderHunk(i, hunk, file.baseLines, file.headLines)
            // The +1 counts the newline appended after each line.
            val renderedLength = rendered.sumOf { it.length + 1 }
            if (text.length + renderedLength <= (if (i == 0) budget else cap)) {
                rendered.forEach { text.append(it).append('\n') }
                continue
            }
            if (i > 0) {
                val skipped = file.hunks.drop(i)
                val note =
                    "${file.path}: hunks ${i + 1}-${file.hunks.size} of ${file.hunks.size} " +
                        "not shown (head lines ${skipped.first().headFrom}-${skipped.last().headTo}), " +
                        "to keep the prompt small"
                return HunkChunk(text.toString(), i, note)
            }
            // Hunk 1 does not fit: unless it is larger than a whole prompt, nothing of the file
            // is shown. A larger one is shown in part, with a note on what was not shown.
            if (renderedLength <= BATCH_BUDGET_CHARS) {
                return HunkChunk("", 0, null)
            }
            // A partially shown hunk is limited to cap, so at most 12,000 characters.
            var taken = 0
            for (line in rendered) {
                if (text.length + line.length + 1 > cap) break
                text.append(line).append('\n')
                taken++
            }
            // Fewer than two lines are not shown at all; the file is then treated as not fitting.
            if (taken < 2) return HunkChunk("", 0, null)
            val notShown = rendered.size - taken
            text.append(
                "… $notShown more lines of hunk 1 are not shown: it is larger than " +
                    "a whole prompt.",
            ).append('\n')
            val rest =
                if (file.hunks.size > 1) {
                    ", nor hunks 2-${file.hunks.size}"
                } else {
                    ""
                }
            // Both counts leave out the first rendered line. With 1,000 lines rendered and 300
            // taken, the note reads 299 of 999, with 700 not shown.
            val note =
                "${file.path}: hunk 1 is larger than a whole prompt; ${taken - 1} of its " +
                    "${rendered.size - 1} lines are shown, the other $notShown are not$rest"
            // hunkCount is 1 even though the hunk is only partly shown, so its whole line range
            // becomes anchorable.
            return HunkChunk(text.toString(), 1, note)
        }
        /**
         * A file with no hunks yields empty text and a count of 0. buildPrompt still shows it,
         * because its hunk list is empty.
         */
        return HunkChunk(text.toString(), file.hunks.size, note = null)
    }
}
