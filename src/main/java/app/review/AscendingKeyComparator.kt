/*
 * Orders items by the key the selector extracts, smallest key first, using compareValues.
 */
package app.review

class AscendingKeyComparator<T>(
    private val selector: (T) -> Comparable<*>,
) : Comparator<T> {
    override fun compare(
        a: T,
        b: T,
    ): Int {
        val av = selector(a)
        val bv = selector(b)
        return compareValues(av, bv)
    }
}
