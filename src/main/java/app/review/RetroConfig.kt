package app.review

class RetroConfig(
    val name: String,
    val weights: List<Double> = emptyList(),
    val tags: List<String> = emptyList(),
    val unit: String = "count",
) {
    companion object {
        /**
         * One shared instance; getDefault returns the same object every call.
         */
        private val DEFAULT = RetroConfig(name = "none")

        fun getDefault(): RetroConfig = DEFAULT
    }
}
