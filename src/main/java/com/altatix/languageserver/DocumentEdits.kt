package com.altatix.languageserver

import org.eclipse.lsp4j.TextEdit

/** The edits one entry of a workspace edit makes to one document, in the server's order. */
data class DocumentEdits(val uri: String, val edits: List<TextEdit>)
