/*
 * Turns LSP diagnostics into ProblemResponse records and tests whether two ranges meet. The
 * problems function sorts by start line and then character, and moves zero-based LSP positions to
 * one-based. It also maps severity, code, source and tags to strings. The touches function
 * compares (line, character) pairs through before.
 */
package com.altatix.compiler.live

import com.altatix.client.response.ProblemResponse
import org.eclipse.lsp4j.Diagnostic
import org.eclipse.lsp4j.DiagnosticSeverity
import org.eclipse.lsp4j.DiagnosticTag
import org.eclipse.lsp4j.Position
import org.eclipse.lsp4j.Range
import kotlin.comparisons.compareBy

/** Mapping server diagnostics onto the service unit ([UNIT]) and telling overlapping problems apart. */
object LiveDiagnostics {
    fun problems(file: String, server: String, diagnostics: List<Diagnostic>): List<ProblemResponse> =
        diagnostics.sortedWith(compareBy({ it.range.start.line }, { it.range.start.character })).map { diagnostic ->
            ProblemResponse(
                UNIT,
                file,
                diagnostic.range.start.line + 1,
                diagnostic.range.start.character + 1,
                diagnostic.range.end.line + 1,
                diagnostic.range.end.character + 1,
                when (diagnostic.severity) {
                    // Error and a null severity both reach the else branch and become error.
                    DiagnosticSeverity.Warning -> "warning"
                    DiagnosticSeverity.Information -> "info"
                    DiagnosticSeverity.Hint -> "hint"
                    else -> "error"
                },
                diagnostic.message.orEmpty(),
                diagnostic.code?.let { if (it.isLeft) it.left else it.right?.toString() }?.takeIf { it.isNotBlank() },
                diagnostic.source?.takeIf { it.isNotBlank() } ?: server,
                tags = diagnostic.tags.orEmpty().mapNotNull {
                    when (it) {
                        // mapNotNull drops any other tag.
                        DiagnosticTag.Unnecessary -> "unnecessary"
                        DiagnosticTag.Deprecated -> "deprecated"
                        else -> null
                    }
                },
            )
        }

    /** Whether the diagnostic's range overlaps [range], ends included. */
    fun touches(diagnostic: Diagnostic, range: Range): Boolean = !before(diagnostic.range.end, range.start) && !before(range.end, diagnostic.range.start)

    /**
     * Equal positions are not before each other, so ranges that share only an endpoint still
     * touch.
     */
    private fun before(a: Position, b: Position): Boolean = a.line < b.line || (a.line == b.line && a.character < b.character)

    const val UNIT = "live"
}
