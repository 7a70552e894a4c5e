package com.altatix.compiler.store

import com.altatix.languagehost.ServerSyncTiming
import com.altatix.languagehost.ServerSyncs
import java.nio.file.Path

/**
 * Keeps server-answered syncs; [history] returns the newest [KEPT] of them per
 * folder, project and tool.
 */
interface ServerSyncStore : ServerSyncs, AutoCloseable {
    /** Newest first. */
    fun history(root: Path): List<ServerSyncTiming>

    /**
     * Nothing to release by default.
     */
    override fun close() {}

    /**
     * For folder /w, /w/a/b keys as "a/b" and /w itself as "", which projectOf maps back to /w;
     * /x/y stays "/x/y".
     */
    companion object {
        /** Server-answered syncs kept per folder, project and tool. */
        const val KEPT = 20

        /**
         * A sync's project, as a key relative to the folder it came from.
         *
         * A project inside the folder is its place in it, joined with "/", and one
         * outside it is known by its full path instead.
         */
        fun projectKey(folder: Path, project: Path): String =
            if (project.startsWith(folder)) folder.relativize(project).joinToString("/") else project.toString()

        /** What a [projectKey] names, on the folder being read. */
        fun projectOf(folder: Path, key: String): Path =
            if (key.isEmpty()) folder else folder.resolve(key)
    }
}
