/*
 * Stores build records for each root and unit in a SQLite table as JSON text, so a unit's state
 * can be read back after a restart. load turns every row of one root into a map from unit to
 * record, and returns an empty map when the root has no rows. put upserts a single row, and close
 * closes the database.
 */
package com.altatix.compiler.store

import com.altatix.client.Json
import com.altatix.sqlite.SqliteDatabase
import java.nio.file.Path
import org.jetbrains.exposed.v1.core.eq
import org.jetbrains.exposed.v1.jdbc.selectAll
import org.jetbrains.exposed.v1.jdbc.upsert

/** Exposed-backed [BuildStore]: the unit's last-known state survives server restarts. */
class SqliteBuildStore(private val db: SqliteDatabase) : BuildStore {

  override fun load(root: String): Map<String, BuildRecord> =
    db.read {
      // If two rows share a unit, associate keeps the one read last.
      BuildTable.selectAll()
        .where { BuildTable.root eq root }
        .associate { it[BuildTable.unit] to Json.mapper.readValue(it[BuildTable.value], BuildRecord::class.java) }
    }

  override fun put(root: String, unit: String, record: BuildRecord) {
    db.write {
      BuildTable.upsert {
        it[BuildTable.root] = root
        it[BuildTable.unit] = unit
        it[BuildTable.value] = Json.write(record)
      }
    }
  }

  override fun close() = db.close()

  companion object {
    /** Opens the compiler database under [dataDir]. */
    fun open(dataDir: Path): SqliteBuildStore = SqliteBuildStore(CompilerDatabase.open(dataDir))
  }
}
