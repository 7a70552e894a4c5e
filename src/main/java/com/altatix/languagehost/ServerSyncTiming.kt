package com.altatix.languagehost

import java.nio.file.Path

/**
 * One finished server sync: loading the project on start ("start", "restart") or indexing later
 * ("index"). [task] is the progress title seen; [outcome] is "ready", "failed" or "stopped".
 */
data class ServerSyncTiming(
    val folder: Path,
    val project: Path,
    val adapterId: String,
    val kind: String,
    val startedAt: Long,
    val endedAt: Long,
    val task: String?,
    val outcome: String,
) {
    val millis: Long get() = maxOf(0L, endedAt - startedAt)
}
