package com.altatix.codereview.health

import com.altatix.client.Json
import java.security.MessageDigest

/**
 * Severity points for scoring, read from a resource bundled with the build.
 */
data class ScoreTable(
    val start: Double,
    val floor: Double,
    val cap: Double,
    val decimals: Int,
    val pointsBySeverity: Map<String, Double>,
) {
    /**
     * SHA-256 fingerprint of the scoring parameters and the points table,
     * sorted by severity.
     */
    val stamp: String by lazy {
        // Sorting by key makes the stamp independent of the map's iteration order, so equal tables
        // always give the same stamp.
        val severities = pointsBySeverity.toSortedMap()
            .entries.joinToString(",") { "${it.key}=${it.value}" }
        // With start=100.0, floor=0.0, cap=100.0, decimals=1 and points {high=5.0, low=1.0}, the
        // hashed text is "100.0|0.0|100.0|1|high=5.0,low=1.0".
        fingerprint("$start|$floor|$cap|$decimals|$severities")
    }

    /** Points for [severity], or null when it is null or not in the table. */
    fun points(severity: String?): Double? = severity?.let { pointsBySeverity[it] }

    /** The shape of the JSON resource. */
    private data class Stored(
        val start: Double = 0.0,
        val floor: Double = 0.0,
        val cap: Double = 0.0,
        val decimals: Int = 0,
        val points: Map<String, Double> = emptyMap(),
    )

    companion object {
        private const val RESOURCE = "/health/score-points.json"

        /** Lowercase hex SHA-256 of [text] in UTF-8. */
        fun fingerprint(text: String): String =
            MessageDigest.getInstance("SHA-256")
                .digest(text.toByteArray(Charsets.UTF_8))
                .joinToString("") { "%02x".format(it) }

        /**
         * Each call reads and parses the resource again, and nothing is cached.
         */
        fun loadTable(): ScoreTable {
            // The leading slash resolves the path from the classpath root.
            val file = ScoreTable::class.java.getResource(RESOURCE)
                ?: error("$RESOURCE is missing from the build.")
            val data = Json.mapper.readValue(
                file.readBytes().toString(Charsets.UTF_8),
                Stored::class.java,
            )
            return ScoreTable(data.start, data.floor, data.cap, data.decimals, data.points)
        }
    }
}
