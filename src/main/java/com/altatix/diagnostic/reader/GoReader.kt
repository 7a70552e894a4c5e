package com.altatix.diagnostic.reader

import com.altatix.diagnostic.Diagnostic
import com.altatix.diagnostic.Diagnostic.Severity
import com.altatix.diagnostic.DiagnosticReader

/**
 * `go build` and `go vet` findings (`./pkg/file.go:12:5: message`, `go.mod:3: message`), all errors,
 * since a vet finding fails the check. Tab-indented lines that follow (`\thave …`, `\twant …`) join
 * the message before them.
 */
class GoReader : DiagnosticReader {
    private var held: Diagnostic? = null

    override fun line(text: String): List<Diagnostic> {
        val before = held
        if (before != null && text.startsWith("\t")) {
            held = before.copy(message = before.message + "\n" + text.trim())
            return emptyList()
        }
        held = MESSAGE.matchEntire(text)?.let { found ->
            val (path, line, column, message) = found.destructured
            Diagnostic(path, line.toInt(), column.toIntOrNull(), Severity.ERROR, message.trim())
        }
        return listOfNotNull(before)
    }

    override fun end(): List<Diagnostic> = listOfNotNull(held).also { held = null }

    private companion object {
        val MESSAGE = Regex("""^(?:vet: )?(\S[^:]*?(?:\.go|go\.mod|go\.work|go\.sum)):(\d+)(?::(\d+))?: (.+)$""")
    }
}
