package com.altatix.compiler.structure.panel

/** Sync status: whether the panel data is stale, and the build [manager] if known. */
data class PanelStatus(
    val stale: Boolean,
    val manager: String?,
)
