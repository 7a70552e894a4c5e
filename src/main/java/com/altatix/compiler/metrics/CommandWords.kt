package com.altatix.compiler.metrics

import com.altatix.client.request.RunLaunch

/**
 * Splits a build command into its words, and quotes words back for a shell line.
 *
 * [of] handles a structured launch; [plain] handles a single shell line.
 */
internal object CommandWords {
    // Characters a shell line may hold for it to be split on spaces alone; anything else is not split at all.
    private val PLAIN = Regex("[A-Za-z0-9_./:=@+,%\\- ]+")

    // Characters a word may hold to be written without quotes.
    private val PLAIN_WORD = Regex("[A-Za-z0-9_./:=@+,%-]+")

    private val SPACES = Regex(" +")

    /** The words a check given as arguments will run, or `null` where they can't be told. */
    fun of(launch: RunLaunch): List<String>? = when (launch.mode) {
        "exec" -> launch.executable?.let { listOf(it) + launch.args }
        "shell" -> plain(launch.command)
        else -> null
    }

    /** The words a check typed as one line, or `null` where they can't be told. */
    fun plain(command: String?): List<String>? {
        val line = command?.trim().orEmpty()
        if (line.isEmpty() || !PLAIN.matches(line)) return null
        return SPACES.split(line)
    }

    /** The program behind the word that runs it, stripped of the directory it was found in. */
    fun program(word: String): String = word.substringAfterLast('/').substringAfterLast('\\')

    /** The index of the first argument that is not a flag (starting with `-` or `+`), or `-1`. */
    fun subcommand(args: List<String>): Int = args.indexOfFirst { !it.startsWith("-") && !it.startsWith("+") }

    /** The word as is when it is plain, otherwise single-quoted for sh. */
    fun quote(word: String): String = if (PLAIN_WORD.matches(word)) word else "'${word.replace("'", "'\\''")}'"
}
