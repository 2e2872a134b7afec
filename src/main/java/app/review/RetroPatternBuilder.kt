package app.review

import com.altatix.client.response.github.RetroPattern

class RetroPatternBuilder(
    private val sectionId: String,
    private val sentiment: String,
    private val headline: String,
    private val writeUp: String,
    private val numbers: List<Int> = emptyList(),
    private val people: List<String> = emptyList(),
    private val chart: RetroChart = RetroChart.getDefault(),
) {
    /**
     * Arguments are positional; swapping same-typed strings such as headline and writeUp would
     * still compile but misassign fields.
     */
    fun toRetroPattern(id: String): RetroPattern =
        RetroPattern(
            id,
            sectionId,
            sentiment,
            headline,
            writeUp,
            numbers,
            people,
            chart.kind,
            chart.values,
            chart.labels,
            chart.unit,
        )
}
