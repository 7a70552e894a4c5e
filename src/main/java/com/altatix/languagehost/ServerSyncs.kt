package com.altatix.languagehost

/** Where the host records each server sync once it ends. */
fun interface ServerSyncs {
    suspend fun record(timing: ServerSyncTiming)
}
