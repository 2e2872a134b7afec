package app.review

import com.altatix.codereview.health.NoiseRate

/**
 * Orders noise rate entries by rule key.
 */
internal class NoiseRateKeyOrder : Comparator<Map.Entry<String, NoiseRate>> {
    /**
     * Natural String order compares character codes, so uppercase ASCII letters precede lowercase.
     */
    override fun compare(a: Map.Entry<String, NoiseRate>, b: Map.Entry<String, NoiseRate>): Int =
        compareValues(a.key, b.key)
}
