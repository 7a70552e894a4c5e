package com.altatix.compiler.store

import org.jetbrains.exposed.v1.core.Table

/**
 * Server-answered syncs, one row per root, project, language and start time. The
 * task may be absent.
 */
object ServerSyncTable : Table("server_syncs") {
    val root = text("root")
    val project = text("project")
    val language = text("language")
    val kind = text("kind")
    val startedAt = long("started_at")
    val endedAt = long("ended_at")
    /**
     * Null when the sync ran no task.
     */
    val task = text("task").nullable()
    val outcome = text("outcome")

    /**
     * Kind and task are not in the key, so two syncs agreeing on the rest collide.
     */
    override val primaryKey = PrimaryKey(root, project, language, startedAt)
}
