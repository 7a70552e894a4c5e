package com.altatix.compiler.structure.panel

/**
 * dir is relative to the module root, '/'-separated, and empty for the root.
 */
data class GoPackage(
    val dir: String,
    val importPath: String?,
    val main: Boolean,
    val tests: Boolean,
    /** A representative source file of the package, or null when it lists none. */
    val file: String?,
)
