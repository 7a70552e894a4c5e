package com.altatix.diagnostic.reader

import com.altatix.diagnostic.Diagnostic
import com.altatix.diagnostic.Diagnostic.Severity
import com.altatix.diagnostic.DiagnosticReader

/**
 * javac: a header `path:line: error: message` (or `warning: [lint] message`), the source line, a caret
 * under the column, then indented detail lines (`symbol:`, `location:`, `where …`) that join the
 * message. A problem is held until a line that is none of these, or the end.
 */
class JavacReader : DiagnosticReader {
    private var held: Diagnostic? = null
    /** Whether the caret line of the held problem has been read, after which indented lines are its details. */
    private var caret = false

    override fun line(text: String): List<Diagnostic> {
        val before = held
        if (before != null && HEADER.matchEntire(text) == null) {
            when {
                !caret && CARET.matchEntire(text) != null -> {
                    held = before.copy(column = text.indexOf('^') + 1)
                    caret = true
                    return emptyList()
                }
                // The source line comes before the caret and can hold anything.
                !caret -> return emptyList()
                text.isNotBlank() && text[0].isWhitespace() -> {
                    held = before.copy(message = before.message + "\n" + text.trim())
                    return emptyList()
                }
            }
        }
        held = HEADER.matchEntire(text)?.let { found ->
            val (path, line, kind, lint, message) = found.destructured
            Diagnostic(path, line.toInt(), null, if (kind == "error") Severity.ERROR else Severity.WARNING, message, lint.ifEmpty { null })
        }
        caret = false
        return listOfNotNull(before)
    }

    override fun end(): List<Diagnostic> = listOfNotNull(held).also { held = null }

    private companion object {
        val HEADER = Regex("""^(\S.*?\.java):(\d+): (error|warning): (?:\[([\w-]+)] )?(.*)$""")
        val CARET = Regex("""^\s*\^\s*$""")
    }
}
