/*
 * Saves server sync timings in SQLite and reads them back by root folder. `record` runs its
 * blocking database work on the IO dispatcher through `runInterruptible`. Inside one write block
 * it upserts the timing and then prunes older rows for the same root, project and language.
 * `history` rebuilds timings from rows, newest first, and turns the stored project key back into a
 * project with `ServerSyncStore.projectOf`. The database is closed only when this store opened it
 * through `open`.
 */
package com.altatix.compiler.store

import com.altatix.languagehost.ServerSyncTiming
import com.altatix.sqlite.SqliteDatabase
import java.nio.file.Path
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible
import org.jetbrains.exposed.v1.core.and
import org.jetbrains.exposed.v1.core.eq
import org.jetbrains.exposed.v1.core.inList
import org.jetbrains.exposed.v1.core.SortOrder
import org.jetbrains.exposed.v1.jdbc.deleteWhere
import org.jetbrains.exposed.v1.jdbc.select
import org.jetbrains.exposed.v1.jdbc.selectAll
import org.jetbrains.exposed.v1.jdbc.upsert

/** [ServerSyncStore] backed by a SQLite database. */
class SqliteServerSyncStore(
    private val db: SqliteDatabase,
    private val owned: Boolean = false,
) : ServerSyncStore {

    override suspend fun record(timing: ServerSyncTiming) = runInterruptible(Dispatchers.IO) {
        val root = timing.folder.toString()
        // The project is stored as a key derived from the folder, and `history` reverses this with
        // `projectOf`, so the two conversions must stay paired.
        val project = ServerSyncStore.projectKey(timing.folder, timing.project)
        db.write {
            ServerSyncTable.upsert {
                it[ServerSyncTable.root] = root
                it[ServerSyncTable.project] = project
                it[language] = timing.adapterId
                it[kind] = timing.kind
                it[startedAt] = timing.startedAt
                it[endedAt] = timing.endedAt
                it[task] = timing.task
                it[outcome] = timing.outcome
            }
            // Trim to the newest 20 runs for this (root, project, language).
            val mine = (ServerSyncTable.root eq root) and
                (ServerSyncTable.project eq project) and
                (ServerSyncTable.language eq timing.adapterId)
            // Sorts start times newest first and drops the first `ServerSyncStore.KEPT` of them.
            // With 22 rows and a limit of 20, the two oldest start times remain and get deleted.
            val older = ServerSyncTable.select(ServerSyncTable.startedAt)
                .where { mine }
                .orderBy(ServerSyncTable.startedAt, SortOrder.DESC)
                .map { it[ServerSyncTable.startedAt] }
                .drop(ServerSyncStore.KEPT)
            if (older.isNotEmpty()) {
                // Rows are matched on `startedAt` within the group, so any kept row sharing a
                // start time with a trimmed one is deleted too.
                ServerSyncTable.deleteWhere { mine and (startedAt inList older) }
            }
        }
    }

    /**
     * Runs on the caller's thread, unlike `record`. It returns an empty list when the root has no
     * rows.
     */
    override fun history(root: Path): List<ServerSyncTiming> = db.read {
        ServerSyncTable.selectAll()
            .where { ServerSyncTable.root eq root.toString() }
            .orderBy(ServerSyncTable.startedAt, SortOrder.DESC)
            .map { row ->
                ServerSyncTiming(
                    folder = root,
                    project = ServerSyncStore.projectOf(root, row[ServerSyncTable.project]),
                    adapterId = row[ServerSyncTable.language],
                    kind = row[ServerSyncTable.kind],
                    startedAt = row[ServerSyncTable.startedAt],
                    endedAt = row[ServerSyncTable.endedAt],
                    task = row[ServerSyncTable.task],
                    outcome = row[ServerSyncTable.outcome],
                )
            }
    }

    override fun close() {
        // A store built around a database passed in by the caller leaves that database open.
        if (owned) db.close()
    }

    companion object {
        fun open(dataDir: Path): SqliteServerSyncStore =
            SqliteServerSyncStore(CompilerDatabase.open(dataDir), owned = true)
    }
}
