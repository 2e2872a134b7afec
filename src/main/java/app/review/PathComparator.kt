/*
 * Orders working files by their path's natural string order, as changedFiles sorts them.
 */
package app.review

import com.altatix.codereview.git.WorkingFile

import java.util.Comparator

internal class PathComparator : Comparator<WorkingFile> {
    /**
     * Case-sensitive, so "Z.kt" sorts before "a.kt".
     */
    override fun compare(a: WorkingFile, b: WorkingFile): Int = compareValues(a.path, b.path)
}
