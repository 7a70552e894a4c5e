/*
 * Turns gcc, clang and CMake output lines into diagnostics. A compiler line that matches MESSAGE
 * gives one diagnostic at once. A CMake header is held in `cmake`, and blank or space-led lines
 * that follow add to its message. The first other line releases it and is then read in turn. end
 * releases a CMake problem that is still held.
 */
package com.altatix.diagnostic.reader

import com.altatix.diagnostic.Diagnostic
import com.altatix.diagnostic.Diagnostic.Severity
import com.altatix.diagnostic.DiagnosticReader

/**
 * gcc and clang messages (`path:line:col: error: message [-Wflag]`), as make and cmake print them, and
 * CMake's own `CMake Error at path:line (command):` with its indented message lines.
 */
class GccReader : DiagnosticReader {
    private var cmake: Diagnostic? = null

    override fun line(text: String): List<Diagnostic> {
        val held = cmake
        if (held != null) {
            if (text.isBlank() || text.startsWith(" ")) {
                // A blank line keeps the hold but adds nothing. The message starts as the command
                // named in the header's parentheses.
                if (text.isNotBlank()) cmake = held.copy(message = (held.message + "\n" + text.trim()).trim())
                return emptyList()
            }
            cmake = null
            // The releasing line can itself be a CMake header or a compiler message, so it is read
            // after the held problem is emitted, which keeps output order.
            return listOf(held) + line(text)
        }
        CMAKE.matchEntire(text)?.let { found ->
            val severity = if (found.groupValues[1] == "Error") Severity.ERROR else Severity.WARNING
            cmake = Diagnostic(found.groupValues[2], found.groupValues[3].toInt(), null, severity, found.groupValues[4])
            return emptyList()
        }
        val found = MESSAGE.matchEntire(text) ?: return emptyList()
        val (path, line, column, kind, rest) = found.destructured
        val flag = FLAG.find(rest)
        // Example: ` [-Werror=unused-variable]` gives `-Wunused-variable`, and `[-Wformat=]` gives
        // `-Wformat`. With a comma list, only the last flag is kept.
        val code = flag?.groupValues?.get(1)?.split(',')?.last()?.trim()
            ?.replace("-Werror=", "-W")?.removeSuffix("=")
        val message = if (flag != null) rest.substring(0, flag.range.first) else rest
        return listOf(Diagnostic(path, line.toInt(), column.toIntOrNull(), SEVERITY.getValue(kind), message.trim(), code))
    }

    override fun end(): List<Diagnostic> = listOfNotNull(cmake).also { cmake = null }

    private companion object {
        /**
         * The column group is optional. `a.c:3: error: x` leaves it empty, and toIntOrNull turns
         * that into a null column.
         */
        val MESSAGE = Regex("""^(\S[^:]*?):(\d+):(?:(\d+):)? (fatal error|error|warning|note|remark): (.*)$""")
        val FLAG = Regex("""\s\[(-W[^\]]*|-f[^\]]*)]\s*$""")
        val CMAKE = Regex("""^CMake (Error|Warning)(?: \(dev\))? at (.+?):(\d+) \((.*)\):?$""")
        val SEVERITY = mapOf(
            "fatal error" to Severity.ERROR,
            "error" to Severity.ERROR,
            "warning" to Severity.WARNING,
            "note" to Severity.INFO,
            "remark" to Severity.INFO,
        )
    }
}
