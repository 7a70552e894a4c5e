/*
 * Keeps a project's stored choices in SQLite, one row per root, project and kind. `load` returns
 * the kind-to-value map for one root and project, and `put` adds, replaces or removes a single
 * kind. A store made by `open` owns its database and closes it. A store given a database leaves
 * closing it to the caller.
 */
package com.altatix.compiler.store

import com.altatix.sqlite.SqliteDatabase
import java.nio.file.Path
import org.jetbrains.exposed.v1.core.and
import org.jetbrains.exposed.v1.core.eq
import org.jetbrains.exposed.v1.jdbc.deleteWhere
import org.jetbrains.exposed.v1.jdbc.selectAll
import org.jetbrains.exposed.v1.jdbc.upsert

/** [ChoiceStore] backed by a SQLite database. */
class SqliteChoiceStore(
    private val db: SqliteDatabase,
    private val owned: Boolean = false,
) : ChoiceStore {

    /**
     * Only rows matching both root and project are read, so choices never leak between folders or
     * projects. With no rows the map is empty.
     */
    override fun load(root: String, project: String): Map<String, String> = db.read {
        ChoiceTable.selectAll()
            .where { (ChoiceTable.root eq root) and (ChoiceTable.project eq project) }
            .associate { it[ChoiceTable.kind] to it[ChoiceTable.value] }
    }

    /**
     * A value replaces the kind's row and stamps [ChoiceTable.chosenAt]; a null value deletes it.
     */
    override fun put(root: String, project: String, kind: String, value: String?) {
        db.write {
            if (value == null) {
                ChoiceTable.deleteWhere {
                    (ChoiceTable.root eq root) and (ChoiceTable.project eq project) and (ChoiceTable.kind eq kind)
                }
            } else {
                // The row's root, project and kind are set together with the value, so the upsert
                // writes exactly the row that the delete above would remove.
                ChoiceTable.upsert {
                    it[ChoiceTable.root] = root
                    it[ChoiceTable.project] = project
                    it[ChoiceTable.kind] = kind
                    it[ChoiceTable.value] = value
                    it[chosenAt] = System.currentTimeMillis()
                }
            }
        }
    }

    /**
     * Only an owned database is closed here, so a shared database stays open for its other users.
     */
    override fun close() {
        if (owned) db.close()
    }

    companion object {
        fun open(dataDir: Path): SqliteChoiceStore = SqliteChoiceStore(CompilerDatabase.open(dataDir), owned = true)
    }
}
