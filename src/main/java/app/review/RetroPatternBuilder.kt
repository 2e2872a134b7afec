package app.review

import com.altatix.client.response.github.RetroPattern

class RetroPatternBuilder(
    private val owner: String,
    private val repo: String,
    private val head: String,
    private val release: String,
    private val cc: List<Int> = emptyList(),
    private val labels: List<String> = emptyList(),
    private val pattern: RetroConfig = RetroConfig.getDefault(),
) {
    /**
     * Arguments are positional; swapping same-typed strings such as owner and repo would still
     * compile but misassign fields.
     */
    fun toRetroPattern(name: String): RetroPattern =
        RetroPattern(
            name,
            owner,
            repo,
            head,
            release,
            cc,
            labels,
            pattern.name,
            pattern.weights,
            pattern.tags,
            pattern.unit,
        )
}
