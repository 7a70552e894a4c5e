package com.altatix.compiler.structure.panel

/** A build project as the panel shows it, with the [kind] of build it belongs to. */
data class PanelProject(
    val id: String,
    val kind: String,
    val name: String,
    val dir: String,
    val manifest: String,
)
