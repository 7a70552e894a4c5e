package com.altatix.languagehost

/** What asking for a server gave. */
sealed interface ServerStart {
    data class Running(val server: RunningServer) : ServerStart

    /** [reason] is shown to the user. */
    data class Unavailable(val reason: String) : ServerStart
}
