/*
 * Counts code lines by handing the text and language to Metrics.codeLines.
 */
package app.review

import com.altatix.linter.metric.Metrics
import com.altatix.sourceparser.Language

/** Counts a file's lines of code: lines with something besides blanks and comments. */
object LineCounter {
    fun count(language: Language, text: String): Int = Metrics.codeLines(language, text)
}
