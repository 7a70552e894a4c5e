/*
 * Maps panel dependency graph rows, one text value per root, project and graph_key triple.
 */
package com.altatix.compiler.store

import org.jetbrains.exposed.v1.core.Table

object GraphTable : Table("panel_dependency_graphs") {
    val root = text("root")
    val project = text("project")
    val key = text("graph_key")
    val value = text("value")
    override val primaryKey = PrimaryKey(root, project, key)
}
