// Stands in for the maker's com.altatix.cache module (no registry serves it): what a cache needs of
// a directory on disk that keeps its answers.
package com.altatix.cache

/** Bytes kept on disk per scope and name. */
interface DiskStore {
    /** The bytes kept for [scope] and [name]; null when none are kept. */
    fun get(scope: String, name: String): ByteArray?

    /** Keeps [bytes] for [scope] and [name], replacing what was kept. */
    fun put(scope: String, name: String, bytes: ByteArray)
}
