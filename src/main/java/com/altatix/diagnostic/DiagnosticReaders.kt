package com.altatix.diagnostic

object DiagnosticReaders {
    /** One reader that hands every line to each of [readers] in order and joins what they find. */
    fun all(vararg readers: DiagnosticReader): DiagnosticReader = object : DiagnosticReader {
        override fun line(text: String): List<Diagnostic> = readers.flatMap { it.line(text) }

        override fun end(): List<Diagnostic> = readers.flatMap { it.end() }
    }
}
