package app.review

class RetroConfig(
    val label: String,
    val values: List<Double?> = emptyList(),
    val labels: List<String> = emptyList(),
    val unit: String = "count",
) {
    companion object {
        /**
         * One shared instance; getDefault returns the same object every call.
         */
        private val DEFAULT = RetroConfig(label = "none")

        fun getDefault(): RetroConfig = DEFAULT
    }
}
