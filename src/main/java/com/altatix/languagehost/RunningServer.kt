package com.altatix.languagehost

import com.altatix.languageserver.LanguageServerSession
import java.nio.file.Path

/** A live server process for one adapter and project, with its connection. */
class RunningServer internal constructor(
    val adapter: LanguageAdapter,
    val project: Path,
    internal val process: Process,
    val session: LanguageServerSession,
) {
    @Volatile
    internal var lastUsed: Long = System.currentTimeMillis()

    /** Set once the host stops it, so its end is not taken for a crash. */
    @Volatile
    internal var stopping: Boolean = false

    /** Stamps the time of last use, for the idle stop. */
    fun used() {
        lastUsed = System.currentTimeMillis()
    }
}
