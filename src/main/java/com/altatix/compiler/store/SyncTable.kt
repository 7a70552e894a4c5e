/*
 * Defines the Exposed table that holds one sync row per root and project, with its timestamp, hash
 * and a text value.
 */
package com.altatix.compiler.store

import org.jetbrains.exposed.v1.core.Column
import org.jetbrains.exposed.v1.core.Table

object SyncTable : Table("panel_syncs") {
    val root: Column<String> = text("root")
    val project: Column<String> = text("project")
    val syncedAt: Column<Long> = long("synced_at")
    val hash: Column<String> = text("hash")
    val value: Column<String> = text("value")

    /**
     * The composite key allows one row per root and project pair.
     */
    override val primaryKey = PrimaryKey(root, project)
}
