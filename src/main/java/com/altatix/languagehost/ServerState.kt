package com.altatix.languagehost

/** Where a project's server stands, as a snapshot. */
sealed interface ServerState {
    data class Running(val server: RunningServer) : ServerState

    data object Starting : ServerState

    data class Unavailable(val reason: String, val installable: Boolean) : ServerState

    /** Bytes; [total] is null when unknown. */
    data class Installing(val done: Long, val total: Long?) : ServerState

    /** Never started, or stopped. */
    data object Stopped : ServerState
}
