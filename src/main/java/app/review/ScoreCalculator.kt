package app.review

import java.math.BigDecimal
import java.math.RoundingMode

object ScoreCalculator {
    /**
     * Score from 0 to 10: 10 minus ten times (5 × majors + minors) divided by the size,
     * clamped and rounded to two places; null when the size is 0.
     */
    fun score(majorCount: Int, minorCount: Int, lines: Int): Double? {
        // A zero size would divide by zero, so it yields null instead.
        if (lines == 0) return null
        // Example: 1 major, 2 minors, size 10 gives a penalty of 0.7 and a score of 3.0.
        val penalty = (5 * majorCount + minorCount).toDouble() / lines
        // Any penalty of 1 or more clamps to 0; 2 majors at size 8 gives -2.5, so the score is 0.
        return BigDecimal.valueOf((10.0 - penalty * 10.0).coerceIn(0.0, 10.0))
            .setScale(2, RoundingMode.HALF_UP)
            .toDouble()
    }
}
