package com.altatix.cache

import java.util.concurrent.ConcurrentHashMap

/** The app's named in-memory caches, each reporting its measure and clearing on request. */
class CacheRegistry {
    private class Entry(val stats: () -> CacheReport, val clear: () -> Unit)

    private val caches = ConcurrentHashMap<String, Entry>()

    /** Registers a cache under [name]; a later registration under the same name replaces it. */
    fun register(name: String, stats: () -> CacheReport, clear: () -> Unit) {
        caches[name] = Entry(stats, clear)
    }

    /** Every registered cache's report, by name. */
    fun reports(): List<CacheReport> = caches.entries.sortedBy { it.key }.map { it.value.stats() }

    /** Clears the cache named [name]; false when no cache has that name. */
    fun clear(name: String): Boolean {
        val entry = caches[name] ?: return false
        entry.clear()
        return true
    }
}
