/*
 * Keeps build records in memory, as one read-only map per root.
 */
package com.altatix.compiler.store

import java.util.concurrent.ConcurrentHashMap

class MemoryBuildStore : BuildStore {
    private val records = ConcurrentHashMap<String, Map<String, BuildRecord>>()

    override fun load(root: String) = records[root] ?: emptyMap()

    override fun put(root: String, unit: String, record: BuildRecord) {
        // merge swaps in a new map atomically; a repeated unit replaces its old record.
        records.merge(root, mapOf(unit to record)) { old, new -> old + new }
    }
}
