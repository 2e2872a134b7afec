// Stands in for the maker's com.altatix.cache module (no registry serves it): the in-memory store
// under its caches, bounded by a [MemoryPolicy].
package com.altatix.cache

/**
 * Keeps values by key in least-recently-used order. A value lives for the policy's ttl after it
 * was stored; beyond the policy's entry count, or its weight when [weigher] and a weight bound are
 * given, the least recently used values are dropped.
 */
class MemoryStore<K : Any, V : Any>(
    private val policy: MemoryPolicy,
    nanoSource: (() -> Long)? = null,
    private val weigher: ((V) -> Long)? = null,
) {
    private class Slot<V>(val value: V, val storedAt: Long, val weight: Long)

    private val now: () -> Long = nanoSource ?: System::nanoTime
    private val slots = LinkedHashMap<K, Slot<V>>(16, 0.75f, true)
    private var weight = 0L

    @Synchronized
    fun get(key: K): V? {
        val slot = slots[key] ?: return null
        if (now() - slot.storedAt >= policy.ttl.toNanos()) {
            drop(key)
            return null
        }
        return slot.value
    }

    @Synchronized
    fun put(key: K, value: V) {
        drop(key)
        val w = weigher?.invoke(value) ?: 0L
        slots[key] = Slot(value, now(), w)
        weight += w
        val maxWeight = policy.maxWeightBytes
        val iterator = slots.entries.iterator()
        while (iterator.hasNext() &&
            (slots.size > policy.entries || (maxWeight != null && weight > maxWeight && slots.size > 1))
        ) {
            val eldest = iterator.next()
            if (eldest.key == key) continue
            weight -= eldest.value.weight
            iterator.remove()
        }
    }

    @Synchronized
    fun remove(key: K) {
        drop(key)
    }

    @Synchronized
    fun removeIf(predicate: (K) -> Boolean) {
        slots.keys.filter(predicate).forEach(::drop)
    }

    @Synchronized
    fun clear() {
        slots.clear()
        weight = 0L
    }

    @Synchronized
    fun size(): Int = slots.size

    private fun drop(key: K) {
        slots.remove(key)?.let { weight -= it.weight }
    }
}
