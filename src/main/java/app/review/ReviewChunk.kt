/*
 * Holds the review sections of one chunk and finds the section listing a path, else the first
 * section.
 */
package app.review

class ReviewChunk(val sections: List<ReviewInput>) {
    val files: List<ChangedFile> = sections.flatMap { it.files }

    fun sectionContaining(path: String): ReviewInput =
        sections.firstOrNull { section -> section.files.any { it.path == path } } ?: sections.first()
}
