package com.altatix.compiler.store

import com.altatix.compiler.structure.dependency.DependencyGraph
import java.util.concurrent.ConcurrentHashMap

/**
 * Syncs held in memory: fine for dev and for tests. Keeps the latest sync per
 * project and root, and the graphs per root and project; all are lost on restart.
 */
class MemorySyncStore : SyncStore {

    /** Latest sync per project, keyed by root. */
    private val kept = ConcurrentHashMap<String, Map<String, SyncRecord>>()

    /** Graph per key, keyed by root and project. */
    private val graphs = ConcurrentHashMap<Pair<String, String>, Map<String, DependencyGraph>>()

    override fun put(root: String, project: String, record: SyncRecord) {
        // Adds or replaces only this project's record; other projects under the same root are
        // kept.
        kept.merge(root, mapOf(project to record)) { old, new -> old + new }
    }

    override fun load(root: String): Map<String, SyncRecord> = kept[root].orEmpty()

    override fun putGraphs(root: String, project: String, graphs: Map<String, DependencyGraph>) {
        // Replaces the whole map, so keys missing from the new graphs are dropped.
        this.graphs[root to project] = graphs
    }

    /**
     * Null when either the root and project pair or the key is absent.
     */
    override fun graph(root: String, project: String, key: String): DependencyGraph? =
        graphs[root to project]?.get(key)
}
