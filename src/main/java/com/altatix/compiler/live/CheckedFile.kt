package com.altatix.compiler.live

import com.altatix.client.response.ProblemResponse
import com.altatix.languageserver.DocumentVersion
import com.altatix.languageserver.LanguageServerSession
import kotlinx.coroutines.CompletableDeferred
import org.eclipse.lsp4j.Diagnostic
import kotlin.time.TimeMark

/** One file's outstanding check. [heard] completes once the server's diagnostics arrive. */
class CheckedFile(
    val file: String,
    val revision: Long,
    val session: LanguageServerSession,
    val at: DocumentVersion,
    val server: String,
    val sent: TimeMark,
    val unseen: ((Diagnostic) -> Boolean)? = null,
    @Volatile
    var said: List<Diagnostic> = emptyList(),
    val heard: CompletableDeferred<Unit> = CompletableDeferred(),
    @Volatile
    var passedOn: List<ProblemResponse>? = null,
)
