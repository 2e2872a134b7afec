/*
 * Orders items by the key the selector extracts, largest first, by swapping the arguments to
 * compareValues.
 */
package app.review

class DescendingKeyComparator<T>(
    private val selector: (T) -> Comparable<*>,
) : Comparator<T> {
    override fun compare(
        a: T,
        b: T,
    ): Int {
        val av = selector(a)
        val bv = selector(b)
        return compareValues(bv, av)
    }
}
