/*
 * Maps builds table rows; the composite key keeps one value per root and unit.
 */
package com.altatix.compiler.store

import org.jetbrains.exposed.v1.core.Table

object BuildTable : Table("builds") {
    val root = text("root")
    val unit = text("unit")
    val value = text("value")
    override val primaryKey = PrimaryKey(root, unit)
}
