/*
 * One Cargo target; file is null when outside the project root.
 */
package com.altatix.compiler.structure.panel

data class CargoTarget(
    val kind: String,
    val name: String,
    val file: String?,
)
