// Stands in for the maker's com.altatix.notification module (no registry serves it): a piece of
// background work as a tracker announces it, and where it leads.
package com.altatix.notification

/** Background work: its [kind], the [label] shown for it, the [project] folder it runs on and where it leads. */
data class Work(
    val kind: String,
    val label: String,
    val project: String?,
    val ref: Link,
)

/** Where a piece of work leads: the refs it is about, e.g. a range's base and head; none for the whole folder. */
class Link private constructor(val refs: List<String>) {
    override fun toString(): String = refs.joinToString("..")

    override fun equals(other: Any?): Boolean = other is Link && other.refs == refs

    override fun hashCode(): Int = refs.hashCode()

    companion object {
        fun of(vararg refs: String): Link = Link(refs.toList())
    }
}
