package com.altatix.diagnostic.reader

import com.altatix.diagnostic.Diagnostic
import com.altatix.diagnostic.Diagnostic.Severity
import com.altatix.diagnostic.DiagnosticReader

/**
 * rustc's short messages as `cargo … --message-format=short` prints them:
 * `src/main.rs:2:9: error[E0425]: message`. cargo's own summaries are skipped; any other error that
 * names no file (a manifest that does not parse) is kept, placed by the ` --> file:line:col` line
 * that may follow it.
 */
class RustcReader : DiagnosticReader {
    private var held: Diagnostic? = null

    override fun line(text: String): List<Diagnostic> {
        val before = held
        held = null
        if (before != null) {
            ARROW.matchEntire(text)?.let { found ->
                val (path, line, column) = found.destructured
                return listOf(before.copy(path = path, line = line.toInt(), column = column.toInt()))
            }
        }
        MESSAGE.matchEntire(text)?.let { found ->
            val (path, line, column, kind, code, message) = found.destructured
            return listOfNotNull(before) +
                Diagnostic(path, line.toInt(), column.toInt(), SEVERITY.getValue(kind), message.trim(), code.ifEmpty { null })
        }
        val bare = BARE.matchEntire(text)
        val message = bare?.groupValues?.get(2)
        if (bare != null && SUMMARIES.none { message!!.startsWith(it) }) {
            held = Diagnostic(null, 1, null, Severity.ERROR, message!!.trim(), bare.groupValues[1].ifEmpty { null })
        }
        return listOfNotNull(before)
    }

    override fun end(): List<Diagnostic> = listOfNotNull(held).also { held = null }

    private companion object {
        val MESSAGE = Regex("""^(\S.*?):(\d+):(\d+): (error|warning|note|help)(?:\[([^\]]+)])?: (.*)$""")
        val BARE = Regex("""^error(?:\[([^\]]+)])?: (.*)$""")
        val ARROW = Regex("""^\s*--> (.+?):(\d+):(\d+)$""")
        val SUMMARIES = listOf("could not compile", "aborting due to")
        val SEVERITY = mapOf(
            "error" to Severity.ERROR,
            "warning" to Severity.WARNING,
            "note" to Severity.INFO,
            "help" to Severity.INFO,
        )
    }
}
