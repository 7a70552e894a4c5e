/*
 * Maps measure rows, one per root, unit and id, each holding value and steps text; a non-unique
 * index named HISTORY covers root, unit and startedAt.
 */
package com.altatix.compiler.store

import org.jetbrains.exposed.v1.core.Table

object MeasureTable : Table("measures") {
    val root = text("root")
    val unit = text("unit")
    val id = text("id")
    val startedAt = long("started_at")
    val value = text("value")
    val steps = text("steps")
    override val primaryKey = PrimaryKey(root, unit, id)
    const val HISTORY = "measures_history"

    init {
        index(HISTORY, false, root, unit, startedAt)
    }
}
