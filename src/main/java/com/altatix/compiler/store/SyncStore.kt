package com.altatix.compiler.store

import com.altatix.compiler.structure.dependency.DependencyGraph

/**
 * Keeps the last synced entry per (source root, project), along with cached dependency graphs.
 */
interface SyncStore : AutoCloseable {
    /**
     * Stores this project's entry under the root; a later put for the same root and project
     * replaces it, because only the last synced entry is kept per pair.
     */
    fun put(root: String, project: String, record: SyncRecord)

    /** Every entry stored for this root, keyed by project name. */
    fun load(root: String): Map<String, SyncRecord>

    /**
     * The freshness map without the heavy sections, just hashes and timestamps.
     */
    fun stamps(root: String): Map<String, SyncRecord> = load(root).mapValues { it.value.copy(sections = emptyList()) }

    /** One project's entry, if synced. */
    fun record(root: String, project: String): SyncRecord? = load(root)[project]

    /** Store a project's cached dependency graphs, keyed by name. */
    fun putGraphs(root: String, project: String, graphs: Map<String, DependencyGraph>)

    /** One cached graph by key, or null when none is stored. */
    fun graph(root: String, project: String, key: String): DependencyGraph?

    override fun close() = Unit
}
