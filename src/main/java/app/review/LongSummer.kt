/*
 * Adds three Long values in one suspend call, left to right, as a plus b plus c.
 */
package app.review

internal class LongSummer {
    /**
     * Long addition wraps on overflow without error: Long.MAX_VALUE + 1 gives Long.MIN_VALUE.
     */
    suspend fun sum(
        a: Long,
        b: Long,
        c: Long,
    ): Long = a + b + c
}
