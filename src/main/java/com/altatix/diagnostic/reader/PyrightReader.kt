package com.altatix.diagnostic.reader

import com.altatix.diagnostic.Diagnostic
import com.altatix.diagnostic.Diagnostic.Severity
import com.altatix.diagnostic.DiagnosticReader

/**
 * pyright's text output: `  /abs/file.py:12:5 - error: message (rule)`. A message may go on over more
 * deeply indented lines (pyright indents them with no-break spaces), and its rule closes the last of
 * them, so each one is held until the next line that is not.
 */
class PyrightReader : DiagnosticReader {
    private var held: Diagnostic? = null

    override fun line(text: String): List<Diagnostic> {
        val before = held
        if (before != null && text.isNotBlank() && text[0].isWhitespace() && MESSAGE.matchEntire(text) == null) {
            held = before.copy(message = before.message + "\n" + text.trim())
            return emptyList()
        }
        held = MESSAGE.matchEntire(text)?.let { found ->
            val (path, line, column, kind, message) = found.destructured
            Diagnostic(path, line.toInt(), column.toInt(), SEVERITY.getValue(kind), message)
        }
        return listOfNotNull(before?.let(::ruled))
    }

    override fun end(): List<Diagnostic> = listOfNotNull(held?.let(::ruled)).also { held = null }

    /** Moves the trailing `(rule)` into the code. */
    private fun ruled(found: Diagnostic): Diagnostic {
        val rule = RULE.find(found.message) ?: return found
        return found.copy(message = found.message.substring(0, rule.range.first).trimEnd(), code = rule.groupValues[1])
    }

    private companion object {
        val MESSAGE = Regex("""^\s*(\S.*?):(\d+):(\d+) - (error|warning|information): (.*)$""")
        val RULE = Regex("""\s\((report\w+)\)$""")
        val SEVERITY = mapOf("error" to Severity.ERROR, "warning" to Severity.WARNING, "information" to Severity.INFO)
    }
}
