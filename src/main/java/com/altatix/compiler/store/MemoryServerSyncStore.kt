package com.altatix.compiler.store

import com.altatix.languagehost.ServerSyncTiming
import java.nio.file.Path
import java.util.concurrent.ConcurrentLinkedDeque

/**
 * Server syncs held in memory only; they are lost when the process stops.
 * History keeps the newest [ServerSyncStore.KEPT] per project and adapter.
 */
class MemoryServerSyncStore : ServerSyncStore {

    /** Newest first. */
    private val kept = ConcurrentLinkedDeque<ServerSyncTiming>()

    /** Keeps the sync at the front, newest first. */
    override suspend fun record(timing: ServerSyncTiming) {
        // Insertion order may differ from startedAt, so history sorts again rather than trusting
        // the deque order.
        kept.addFirst(timing)
        // Only the newest KEPT of this folder, project and adapter stay, as history returns.
        kept.filter { it.folder == timing.folder && it.project == timing.project && it.adapterId == timing.adapterId }
            .sortedByDescending { it.startedAt }
            .drop(ServerSyncStore.KEPT)
            .forEach { kept.remove(it) }
    }

    /**
     * Sorting before grouping makes each group newest first, so take keeps the newest KEPT; the
     * last sort merges the groups into one timeline.
     */
    override fun history(root: Path): List<ServerSyncTiming> =
        kept.filter { it.folder == root }
            .sortedByDescending { it.startedAt }
            .groupBy { it.project to it.adapterId }
            .values
            .flatMap { it.take(ServerSyncStore.KEPT) }
            .sortedByDescending { it.startedAt }
}
