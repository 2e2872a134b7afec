package com.altatix.codereview.health

/**
 * The baseline: a count per (file, rule) key, merged against the counts of each new scan.
 */
object Baseline {

    /** One rule on one file — the unit of the baseline and its diff. */
    data class Key(val file: String, val rule: String)

    /** One scan as stored: the workspace and commit, the readings, the counts and the moment. */
    data class Scan(
        val workspace: String,
        val commit: String,
        val rulesStamp: String,
        val average: Double?,
        val hotspots: Double?,
        val counts: Map<Key, Int>,
        val at: Long,
    )

    /** A scan without its counts. */
    data class ScanRow(
        val id: String,
        val commit: String,
        val rulesStamp: String,
        val average: Double?,
        val hotspots: Double?,
        val at: Long,
    )

    /**
     * One key whose current count exceeds its baseline count; [baseline] is 0 for a key that was
     * not in the baseline.
     */
    data class Above(val key: Key, val baseline: Int, val now: Int)

    /**
     * The merge result. [baseline] = the next baseline. [lowered] = how many baseline keys dropped
     * below their count. [above] = keys now over their count, sorted by file then rule.
     * [newSegment] = there was no earlier baseline, so the current counts become it.
     */
    data class Merge(
        val baseline: Map<Key, Int>,
        val lowered: Int,
        val above: List<Above>,
        val newSegment: Boolean,
    )

    /**
     * Compares the current counts to the baseline and yields both the diff and the next baseline:
     * a lowered count lowers the baseline, a raised one keeps it and is reported as above, a tie
     * keeps it. Keys missing from the baseline with a positive count are only reported as above.
     */
    fun compareCounts(baseline: Map<Key, Int>?, current: Map<Key, Int>): Merge {
        /**
         * With no earlier baseline, the current counts are taken whole and nothing is reported as
         * above, even keys with positive counts.
         */
        if (baseline == null) return Merge(current, 0, emptyList(), true)

        var lowered = 0
        val above = ArrayList<Above>()
        val next = HashMap<Key, Int>(baseline.size)

        for ((key, had) in baseline) {
            // A key missing from the current scan counts as 0, so its baseline drops to 0 and the
            // key stays in the next baseline.
            val now = current[key] ?: 0
            when {
                now < had -> { next[key] = now; lowered += 1 }
                // Keeping the old count means the excess is reported again on every later scan
                // until it falls back.
                now > had -> { next[key] = had; above += Above(key, had, now) }
                else -> next[key] = had
            }
        }
        /**
         * Keys new to this scan never enter the next baseline. For example, baseline {a:3} and
         * current {a:5, b:2} give next {a:3} and report a (3→5) and b (0→2).
         */
        for ((key, now) in current) {
            if (key !in baseline && now > 0) { above += Above(key, 0, now) }
        }

        /**
         * HashMap iteration order is unspecified, so sorting keeps the report order stable.
         */
        return Merge(
            baseline = next,
            lowered = lowered,
            above = above.sortedWith(compareBy({ it.key.file }, { it.key.rule })),
            newSegment = false,
        )
    }
}
