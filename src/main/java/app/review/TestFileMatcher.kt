/*
 * Applies TestFinder's path check to string paths and to ChangedFile, which is judged by its path
 * alone.
 */
package app.review

import com.altatix.workspace.TestFinder
import java.nio.file.Path

/** Tells test files from the others by their path, as [TestFinder] does. */
object TestFileMatcher {
    fun isTestFile(path: String): Boolean = TestFinder.isTestFile(Path.of(path))

    fun isTestFile(file: ChangedFile): Boolean = isTestFile(file.path)
}
