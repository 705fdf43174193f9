/*
 * A least-recently-used cache whose entries also expire by age or by a revision change. The
 * access-ordered LinkedHashMap puts the stalest entry first, so put evicts from the front. Callers
 * supply the current time; every method locks the instance.
 */
package com.zalrevan.app.data

class NavigationPageCache<K, V>(
    private val capacity: Int,
    private val ttlMs: Long,
) {
    private data class Entry<V>(val value: V, val revision: Pair<Long, Long>, val savedAt: Long)

    init {
        require(capacity > 0 && ttlMs > 0)
    }

    private val entries = LinkedHashMap<K, Entry<V>>(16, 0.75f, true)

    @Synchronized
    fun get(key: K, revision: Pair<Long, Long>, now: Long): V? {
        val entry = entries[key] ?: return null
        // With ttlMs 1000 and an entry saved at 5000, a get at 6000 drops it, and so does a clock
        // reading earlier than 5000.
        if (entry.revision != revision || now - entry.savedAt !in 0L until ttlMs) {
            entries.remove(key)
            return null
        }
        return entry.value
    }

    @Synchronized
    fun put(key: K, value: V, revision: Pair<Long, Long>, now: Long) {
        entries[key] = Entry(value, revision, now)
        while (entries.size > capacity) entries.remove(entries.keys.first())
    }

    @Synchronized
    fun clear() = entries.clear()
}
