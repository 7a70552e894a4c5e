package com.altatix.diagnostic

/** Reads a tool's output one line at a time. A reader may hold a problem until the lines that finish it arrive. */
interface DiagnosticReader {
    /** The problems [text] (one line, without its newline) completes. */
    fun line(text: String): List<Diagnostic>

    /** The problems still held once the output has ended. */
    fun end(): List<Diagnostic> = emptyList()
}
