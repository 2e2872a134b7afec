package app.review

import com.altatix.linter.metric.Metric
import com.altatix.linter.threshold.Threshold
import com.altatix.sourceparser.Language

/**
 * Reference to [LinterSettings.thresholdFor].
 */
internal class ThresholdReference(
    private val settings: LinterSettings,
) {
    /** Returns the threshold for a metric in a language. */
    fun thresholdFor(metric: Metric, language: Language): Threshold? =
        settings.thresholdFor(metric, language)
}
