package app.review

// Access-ordered map that evicts the least recently used entry beyond 32 entries
internal class SneakLruCache : LinkedHashMap<String, CachedSneak>(16, 0.75f, true) {
    override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, CachedSneak>): Boolean {
        // Checked after each insert, so size never stays above 32; reads refresh recency.
        return size > 32
    }
}
