package com.altatix.compiler.store

import com.altatix.client.response.BuildPanelNodeResponse

/**
 * One project's synced entry: when it was synced, the content hash, and its panel sections.
 */
data class SyncRecord(
    val syncedAt: Long,
    val hash: String,
    val sections: List<BuildPanelNodeResponse>,
)
