package com.altatix.diagnostic.reader

import com.altatix.diagnostic.Diagnostic
import com.altatix.diagnostic.Diagnostic.Severity
import com.altatix.diagnostic.DiagnosticReader

/**
 * tsc with `--pretty false`: `src/app.ts(12,5): error TS2304: message`, or `error TS6053: message`
 * for the whole program. Lines indented under a message continue it, so each one is held until the
 * next line that is not.
 */
class TscReader : DiagnosticReader {
    private var held: Diagnostic? = null

    override fun line(text: String): List<Diagnostic> {
        val before = held
        if (before != null && text.startsWith("  ") && text.isNotBlank()) {
            held = before.copy(message = before.message + "\n" + text.trimEnd())
            return emptyList()
        }
        held = MESSAGE.matchEntire(text)?.let { found ->
            val (path, line, column, kind, code, message) = found.destructured
            Diagnostic(path, line.toInt(), column.toInt(), SEVERITY.getValue(kind), message, code)
        } ?: GLOBAL.matchEntire(text)?.let { found ->
            val (kind, code, message) = found.destructured
            Diagnostic(null, 1, null, SEVERITY.getValue(kind), message, code)
        }
        return listOfNotNull(before)
    }

    override fun end(): List<Diagnostic> = listOfNotNull(held).also { held = null }

    private companion object {
        val MESSAGE = Regex("""^(\S.*?)\((\d+),(\d+)\): (error|warning|message) (TS\d+): (.*)$""")
        val GLOBAL = Regex("""^(error|warning|message) (TS\d+): (.*)$""")
        val SEVERITY = mapOf("error" to Severity.ERROR, "warning" to Severity.WARNING, "message" to Severity.INFO)
    }
}
