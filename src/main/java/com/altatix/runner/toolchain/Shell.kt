package com.altatix.runner.toolchain

import com.altatix.client.request.RunLaunch

/** Launches that run through `/bin/sh`. */
object Shell {
    private const val SAFE = "_./:=@+,%-"

    /** One launch running [commands] in order, each only when the one before it passed. */
    fun commands(commands: List<List<String>>): RunLaunch =
        RunLaunch("shell", "/bin/sh", command = commands.joinToString(" && ") { words -> words.joinToString(" ") { quote(it) } })

    /** [word] as sh reads it back: as it is when plain, else in single quotes. */
    fun quote(word: String): String =
        if (word.isNotEmpty() && word.all { it.isLetterOrDigit() || it in SAFE }) word else "'${word.replace("'", "'\\''")}'"
}
