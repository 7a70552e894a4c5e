/*
 * Keeps choices in memory per root and project pair, where put sets or removes one kind
 * atomically.
 */
package com.altatix.compiler.store

import java.util.concurrent.ConcurrentHashMap

class MemoryChoiceStore : ChoiceStore {
    private val kept = ConcurrentHashMap<Pair<String, String>, Map<String, String>>()

    override fun load(root: String, project: String): Map<String, String> = kept[root to project] ?: emptyMap()

    /**
     * Each put rebuilds the pair's map inside compute; clearing a pair with no choices still
     * stores an empty map rather than no entry.
     */
    override fun put(root: String, project: String, kind: String, value: String?) {
        // A null value clears the choice for that kind.
        kept.compute(root to project) { _, old ->
            if (value == null) (old ?: emptyMap()) - kind else (old ?: emptyMap()) + (kind to value)
        }
    }
}
