/*
 * Stores each unit's build measures in SQLite and trims them to the newest MeasureStore.KEPT per
 * root and unit on every write. A measure is split into two JSON columns: the measure with an
 * empty steps list, and its steps alone. history reads only the first column, task reads only the
 * steps, and get reads both and joins them back together. All three order rows by startedAt
 * descending, then by id descending.
 */
package com.altatix.compiler.store

import com.altatix.client.Json
import com.altatix.client.response.BuildMeasureResponse
import com.altatix.client.response.BuildStepResponse
import com.altatix.client.response.BuildTaskRunResponse
import com.altatix.sqlite.SqliteDatabase
import org.jetbrains.exposed.v1.core.SortOrder
import org.jetbrains.exposed.v1.core.and
import org.jetbrains.exposed.v1.core.eq
import org.jetbrains.exposed.v1.core.inList
import org.jetbrains.exposed.v1.jdbc.deleteWhere
import org.jetbrains.exposed.v1.jdbc.select
import org.jetbrains.exposed.v1.jdbc.selectAll
import org.jetbrains.exposed.v1.jdbc.upsert

/** Exposed-backed [MeasureStore] holding each unit's build measures. */
class SqliteMeasureStore(private val db: SqliteDatabase) : MeasureStore {

  /**
   * The upsert runs before the pruning query, so the new measure is counted in the ranking; if its
   * startedAt is older than the KEPT newest rows, it is deleted again within the same write block.
   */
  override fun put(root: String, measure: BuildMeasureResponse) {
    db.write {
      MeasureTable.upsert {
        it[MeasureTable.root] = root
        it[MeasureTable.unit] = measure.unit
        it[MeasureTable.id] = measure.id
        it[MeasureTable.startedAt] = measure.startedAt
        // Steps live in their own column; `value` holds the measure without them.
        it[MeasureTable.value] = Json.write(measure.copy(steps = emptyList()))
        it[MeasureTable.steps] = Json.write(measure.steps)
      }
      // Keep only the newest 100 measures of this unit, ordered by (started_at, id) desc.
      val older =
        MeasureTable.select(MeasureTable.id)
          .where { (MeasureTable.root eq root) and (MeasureTable.unit eq measure.unit) }
          .orderBy(MeasureTable.startedAt to SortOrder.DESC, MeasureTable.id to SortOrder.DESC)
          .map { it[MeasureTable.id] }
          .drop(MeasureStore.KEPT)
      // drop leaves only the ids ranked after the first KEPT; for example, with KEPT at 100 and
      // 103 rows, the three oldest ids remain and are deleted, and with 100 or fewer rows nothing
      // is deleted.
      if (older.isNotEmpty()) {
        MeasureTable.deleteWhere {
          (MeasureTable.root eq root) and (MeasureTable.unit eq measure.unit) and (MeasureTable.id inList older)
        }
      }
    }
  }

  /** Newest first. */
  override fun history(root: String, unit: String): List<BuildMeasureResponse> =
    db.read {
      // Only the value column is parsed, so every measure returned here has an empty steps list;
      // use get to obtain a measure with its steps.
      MeasureTable.select(MeasureTable.value)
        .where { (MeasureTable.root eq root) and (MeasureTable.unit eq unit) }
        .orderBy(MeasureTable.startedAt to SortOrder.DESC, MeasureTable.id to SortOrder.DESC)
        .map { Json.mapper.readValue(it[MeasureTable.value], BuildMeasureResponse::class.java) }
    }

  /** Runs of the named task across this unit's measures, newest first. */
  override fun task(root: String, unit: String, name: String): List<BuildTaskRunResponse> =
    db.read {
      MeasureTable.select(MeasureTable.id, MeasureTable.startedAt, MeasureTable.steps)
        .where { (MeasureTable.root eq root) and (MeasureTable.unit eq unit) }
        .orderBy(MeasureTable.startedAt to SortOrder.DESC, MeasureTable.id to SortOrder.DESC)
        .map { row ->
          // Parse only the steps column instead of the whole measure document.
          val steps = Json.mapper.readValue(row[MeasureTable.steps], Array<BuildStepResponse>::class.java)
          // firstOrNull returns null when a measure has no step with this name, and that null is
          // passed to run; if several steps share the name, only the first one is used.
          MeasureStore.run(row[MeasureTable.id], row[MeasureTable.startedAt], steps.firstOrNull { it.name == name })
        }
    }

  /**
   * Returns null when no row matches root, unit and id together.
   */
  override fun get(root: String, unit: String, id: String): BuildMeasureResponse? =
    db.read {
      MeasureTable.selectAll()
        .where { (MeasureTable.root eq root) and (MeasureTable.unit eq unit) and (MeasureTable.id eq id) }
        .firstOrNull()
        ?.let {
          val measure = Json.mapper.readValue(it[MeasureTable.value], BuildMeasureResponse::class.java)
          // `value` holds the measure without its steps: hydrate just the steps column.
          val steps = Json.mapper.readValue(it[MeasureTable.steps], Array<BuildStepResponse>::class.java)
          // Copying the measure puts the steps back in place of the empty list written by put, so
          // the result carries both columns.
          measure.copy(steps = steps.toList())
        }
    }

  override fun close() = super.close()
}
