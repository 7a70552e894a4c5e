/*
 * Keeps a sync record and a set of dependency graphs for each root and project in SQLite. Section
 * lists and graphs are written as JSON text with `Json.write` and parsed back with `Json.mapper`.
 * `load` and `record` return full records. `stamps` reads only the project, time and hash columns,
 * so it skips JSON parsing. `putGraphs` replaces a project's whole graph set inside one write, and
 * `close` closes the database only when the store owns it.
 */
package com.altatix.compiler.store

import com.altatix.client.Json
import com.altatix.client.response.BuildPanelNodeResponse
import com.altatix.compiler.structure.dependency.DependencyGraph
import com.altatix.sqlite.SqliteDatabase
import java.nio.file.Path
import org.jetbrains.exposed.v1.core.and
import org.jetbrains.exposed.v1.core.eq
import org.jetbrains.exposed.v1.jdbc.batchInsert
import org.jetbrains.exposed.v1.jdbc.deleteWhere
import org.jetbrains.exposed.v1.jdbc.select
import org.jetbrains.exposed.v1.jdbc.selectAll
import org.jetbrains.exposed.v1.jdbc.upsert

/** [SyncStore] backed by a SQLite database. */
class SqliteSyncStore(
    private val db: SqliteDatabase,
    private val owned: Boolean = false,
) : SyncStore {

    override fun put(root: String, project: String, record: SyncRecord) {
        db.write {
            SyncTable.upsert {
                it[SyncTable.root] = root
                it[SyncTable.project] = project
                it[syncedAt] = record.syncedAt
                it[hash] = record.hash
                // Sections are stored as a JSON array and read back as
                // `Array<BuildPanelNodeResponse>`, so this format must match the readers in `load`
                // and `record`.
                it[value] = Json.write(record.sections)
            }
        }
    }

    /**
     * Gives one entry per project under the root, or an empty map when the root is unknown. If
     * rows repeat a project, the last one read wins.
     */
    override fun load(root: String): Map<String, SyncRecord> = db.read {
        SyncTable.selectAll()
            .where { SyncTable.root eq root }
            .associate { row ->
                row[SyncTable.project] to SyncRecord(
                    syncedAt = row[SyncTable.syncedAt],
                    hash = row[SyncTable.hash],
                    sections = Json.mapper.readValue(row[SyncTable.value], Array<BuildPanelNodeResponse>::class.java).toList(),
                )
            }
    }

    /**
     * The returned records carry empty section lists. Callers get only the time and hash here and
     * must not read these sections as the real ones.
     */
    override fun stamps(root: String): Map<String, SyncRecord> = db.read {
        SyncTable.select(SyncTable.project, SyncTable.syncedAt, SyncTable.hash)
            .where { SyncTable.root eq root }
            .associate { row ->
                row[SyncTable.project] to SyncRecord(row[SyncTable.syncedAt], row[SyncTable.hash], emptyList())
            }
    }

    /**
     * Returns null when no row exists for this root and project.
     */
    override fun record(root: String, project: String): SyncRecord? = db.read {
        SyncTable.selectAll()
            .where { (SyncTable.root eq root) and (SyncTable.project eq project) }
            .firstOrNull()
            ?.let {
                SyncRecord(
                    syncedAt = it[SyncTable.syncedAt],
                    hash = it[SyncTable.hash],
                    sections = Json.mapper.readValue(it[SyncTable.value], Array<BuildPanelNodeResponse>::class.java).toList(),
                )
            }
    }

    /**
     * The delete and the insert share one write block. An empty map therefore clears all of the
     * project's graphs and adds none.
     */
    override fun putGraphs(root: String, project: String, graphs: Map<String, DependencyGraph>) {
        db.write {
            // Replace all of the project's graphs.
            GraphTable.deleteWhere { (GraphTable.root eq root) and (GraphTable.project eq project) }
            // Generated values are not read back, since no caller of this method needs them.
            GraphTable.batchInsert(graphs.entries, shouldReturnGeneratedValues = false) { (key, graph) ->
                this[GraphTable.root] = root
                this[GraphTable.project] = project
                this[GraphTable.key] = key
                this[GraphTable.value] = Json.write(graph)
            }
        }
    }

    /**
     * Returns null when the key is absent, including after a `putGraphs` that did not contain that
     * key.
     */
    override fun graph(root: String, project: String, key: String): DependencyGraph? = db.read {
        GraphTable.selectAll()
            .where { (GraphTable.root eq root) and (GraphTable.project eq project) and (GraphTable.key eq key) }
            .firstOrNull()
            ?.let { Json.mapper.readValue(it[GraphTable.value], DependencyGraph::class.java) }
    }

    override fun close() {
        if (owned) db.close()
    }

    companion object {
        /**
         * Opens the shared compiler database under `dataDir` and marks it owned, so `close` also
         * closes it.
         */
        fun open(dataDir: Path): SqliteSyncStore = SqliteSyncStore(CompilerDatabase.open(dataDir), owned = true)
    }
}
