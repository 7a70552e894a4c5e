package com.altatix.languageserver

import org.eclipse.lsp4j.Diagnostic

/** One `textDocument/publishDiagnostics`; [version] is null when the server sends none. */
data class DocumentDiagnostics(val uri: String, val version: Int?, val diagnostics: List<Diagnostic>)
