package com.altatix.compiler.live

import com.altatix.languageserver.DocumentVersion
import com.altatix.languageserver.LanguageServerSession
import java.nio.file.Path
import org.eclipse.lsp4j.CodeAction
import org.eclipse.lsp4j.Command
import org.eclipse.lsp4j.jsonrpc.messages.Either

/** What the server last offered for one file. */
class OfferedFixes(
    val file: String,
    val root: Path,
    val session: LanguageServerSession,
    val at: DocumentVersion,
    val actions: Map<String, Either<Command, CodeAction>>,
)
