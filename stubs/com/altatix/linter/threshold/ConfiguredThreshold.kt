// Stand-in for the maker's linter module (com.altatix.linter.threshold): a limit read from a
// project's linter configuration, with the config file and line it came from.
package com.altatix.linter.threshold

import com.altatix.linter.metric.Metric

data class ConfiguredThreshold(
    val metric: Metric,
    val max: Int,
    val file: String,
    val line: Int,
) {
    /** Where the limit is set, as "path:line". */
    val definedIn: String get() = "$file:$line"
}
