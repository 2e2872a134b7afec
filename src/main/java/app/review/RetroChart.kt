/*
 * Describes a chart by its kind, optional per-point values, labels and unit, with one shared empty
 * chart of kind none.
 */
package app.review

class RetroChart(
    val kind: String,
    val values: List<Double?> = emptyList(),
    val labels: List<String> = emptyList(),
    val unit: String = "count",
) {
    companion object {
        /**
         * One shared instance; getDefault returns the same object every call.
         */
        private val DEFAULT = RetroChart(kind = "none")

        fun getDefault(): RetroChart = DEFAULT
    }
}
