package com.altatix.diagnostic

/**
 * Turns the chunks of one output stream into lines for [reader]. A chunk may end mid-line; the rest
 * waits for the next chunk. Colour escapes are removed, and a line that never ends is cut at [MAX].
 * Not thread-safe: one feed per stream.
 */
class LineFeed(private val reader: DiagnosticReader) {
    private val tail = StringBuilder()

    fun text(chunk: String): List<Diagnostic> {
        val found = ArrayList<Diagnostic>()
        var from = 0
        while (true) {
            val at = chunk.indexOf('\n', from)
            if (at < 0) break
            tail.append(chunk, from, at)
            found += take()
            from = at + 1
        }
        tail.append(chunk, from, chunk.length)
        if (tail.length > MAX) found += take()
        return found
    }

    /** Reads what is left of the last line, then whatever the reader still holds. */
    fun end(): List<Diagnostic> {
        val found = if (tail.isNotEmpty()) take() else emptyList()
        return found + reader.end()
    }

    private fun take(): List<Diagnostic> {
        val line = tail.toString().removeSuffix("\r").replace(ESCAPE, "")
        tail.setLength(0)
        return reader.line(line)
    }

    private companion object {
        const val MAX = 65_536
        /** ANSI colour and cursor sequences, and the OSC 8 links newer compilers print around URLs. */
        val ESCAPE = Regex("\u001B\\[[0-9;?]*[ -/]*[@-~]|\u001B\\][^\u0007\u001B]*(?:\u0007|\u001B\\\\)")
    }
}
