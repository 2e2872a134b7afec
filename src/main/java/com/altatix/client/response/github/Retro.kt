package com.altatix.client.response.github

/** A pattern counted from the week's data, with the chart that shows it. */
data class RetroPattern(
    val id: String,
    val kind: String,
    val tone: String,
    val title: String,
    val detail: String,
    val numbers: List<Int>,
    val people: List<String>,
    val chart: String,
    val values: List<Double?>,
    val labels: List<String>,
    val unit: String,
)

/** One point of the written retrospective, citing the pattern and data keys it rests on. */
data class RetroPoint(
    val title: String,
    val detail: String,
    val why: String?,
    val owner: String?,
    val cites: List<String>,
    val pullNumbers: List<Int>,
    val authorLogins: List<String>,
)
