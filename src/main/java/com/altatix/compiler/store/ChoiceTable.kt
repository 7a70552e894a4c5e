/*
 * Maps environment choice rows; the composite key allows one value per root, project and kind.
 */
package com.altatix.compiler.store

import org.jetbrains.exposed.v1.core.Table

object ChoiceTable : Table("environment_choices") {
    val root = text("root")
    val project = text("project")
    val kind = text("kind")
    val value = text("value")
    val chosenAt = long("chosen_at")
    override val primaryKey = PrimaryKey(root, project, kind)
}
