package com.altatix.diagnostic.reader

import com.altatix.diagnostic.Diagnostic
import com.altatix.diagnostic.Diagnostic.Severity
import com.altatix.diagnostic.DiagnosticReader
import java.net.URI

/**
 * kotlinc as Gradle prints it: `e: file:///abs/A.kt:12:5 message` (Kotlin 2), `e: /abs/A.kt: (12, 5): message`
 * (Kotlin 1), and `e: /abs/build.gradle.kts:12:5: message` for build scripts; `w:` is a warning and `i:`
 * an info. A message that names no place is skipped.
 */
class KotlincReader : DiagnosticReader {
    override fun line(text: String): List<Diagnostic> {
        val found = NEW.matchEntire(text) ?: OLD.matchEntire(text) ?: return emptyList()
        val (kind, path, line, column, message) = found.destructured
        val severity = SEVERITY[kind] ?: return emptyList()
        return listOf(Diagnostic(file(path), line.toInt(), column.toInt(), severity, message.trim()))
    }

    private fun file(path: String): String {
        if (!path.startsWith("file:")) return path
        val decoded = runCatching { URI(path).path }.getOrNull() ?: return path.removePrefix("file://")
        // `file:///C:/x` decodes to `/C:/x`.
        return if (Regex("^/[A-Za-z]:/.*").matches(decoded)) decoded.substring(1) else decoded
    }

    private companion object {
        val NEW = Regex("""^([ewiv]): (\S.*?):(\d+):(\d+):? (.*)$""")
        val OLD = Regex("""^([ewiv]): (\S.*?): \((\d+), (\d+)\): (.*)$""")
        val SEVERITY = mapOf("e" to Severity.ERROR, "w" to Severity.WARNING, "i" to Severity.INFO)
    }
}
