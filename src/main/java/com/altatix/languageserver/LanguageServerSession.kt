/*
 * Connects to a language server over its stdio through lsp4j, keeps the text and version of each
 * document sent to it, and turns its answers into this package's types. `start` builds the
 * session, runs `initialize` and then `initialized` under a timeout, and records the offered text
 * sync, diagnostic pull and code action support. Callers `sync` a document to get a
 * `DocumentVersion` and pass it to `diagnostics` or `codeActions`, which fail as stale once a
 * later sync has moved the version. `edit` turns a chosen action into per-document edits,
 * collecting the server's `applyEdit` requests while a command runs. The inner `Client` updates
 * `readiness` from progress and error messages and emits published diagnostics; `close` completes
 * `closed` once, fails every pending request and stops the threads.
 */
package com.altatix.languageserver

import com.altatix.languageserver.LanguageServerFailure.Kind
import java.io.InputStream
import java.io.OutputStream
import java.net.URI
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicReference
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.future.await
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import org.eclipse.lsp4j.ApplyWorkspaceEditParams
import org.eclipse.lsp4j.ApplyWorkspaceEditResponse
import org.eclipse.lsp4j.ClientCapabilities
import org.eclipse.lsp4j.ClientInfo
import org.eclipse.lsp4j.CodeAction
import org.eclipse.lsp4j.CodeActionCapabilities
import org.eclipse.lsp4j.CodeActionContext
import org.eclipse.lsp4j.CodeActionKind
import org.eclipse.lsp4j.CodeActionKindCapabilities
import org.eclipse.lsp4j.CodeActionLiteralSupportCapabilities
import org.eclipse.lsp4j.CodeActionOptions
import org.eclipse.lsp4j.CodeActionParams
import org.eclipse.lsp4j.CodeActionResolveSupportCapabilities
import org.eclipse.lsp4j.Command
import org.eclipse.lsp4j.ConfigurationParams
import org.eclipse.lsp4j.Diagnostic
import org.eclipse.lsp4j.DiagnosticCapabilities
import org.eclipse.lsp4j.DiagnosticTag
import org.eclipse.lsp4j.DiagnosticsTagSupport
import org.eclipse.lsp4j.DidChangeTextDocumentParams
import org.eclipse.lsp4j.DidOpenTextDocumentParams
import org.eclipse.lsp4j.DocumentDiagnosticParams
import org.eclipse.lsp4j.ExecuteCommandParams
import org.eclipse.lsp4j.InitializeParams
import org.eclipse.lsp4j.InitializedParams
import org.eclipse.lsp4j.MessageActionItem
import org.eclipse.lsp4j.MessageParams
import org.eclipse.lsp4j.MessageType
import org.eclipse.lsp4j.ProgressParams
import org.eclipse.lsp4j.PublishDiagnosticsCapabilities
import org.eclipse.lsp4j.PublishDiagnosticsParams
import org.eclipse.lsp4j.Range
import org.eclipse.lsp4j.RegistrationParams
import org.eclipse.lsp4j.ShowMessageRequestParams
import org.eclipse.lsp4j.SynchronizationCapabilities
import org.eclipse.lsp4j.TextDocumentClientCapabilities
import org.eclipse.lsp4j.TextDocumentContentChangeEvent
import org.eclipse.lsp4j.TextDocumentIdentifier
import org.eclipse.lsp4j.TextDocumentItem
import org.eclipse.lsp4j.TextDocumentSyncKind
import org.eclipse.lsp4j.UnregistrationParams
import org.eclipse.lsp4j.VersionedTextDocumentIdentifier
import org.eclipse.lsp4j.WindowClientCapabilities
import org.eclipse.lsp4j.WorkDoneProgressBegin
import org.eclipse.lsp4j.WorkDoneProgressCreateParams
import org.eclipse.lsp4j.WorkDoneProgressEnd
import org.eclipse.lsp4j.WorkDoneProgressReport
import org.eclipse.lsp4j.WorkspaceClientCapabilities
import org.eclipse.lsp4j.WorkspaceEdit
import org.eclipse.lsp4j.WorkspaceEditCapabilities
import org.eclipse.lsp4j.WorkspaceFolder
import org.eclipse.lsp4j.jsonrpc.ResponseErrorException
import org.eclipse.lsp4j.jsonrpc.messages.Either
import org.eclipse.lsp4j.launch.LSPLauncher
import org.eclipse.lsp4j.services.LanguageClient
import org.eclipse.lsp4j.services.LanguageServer

/**
 * One connection to a language server over its stdio. Documents are addressed by the form
 * `Path.toUri().toString()` gives, and every address the server sends back is turned into it.
 */
class LanguageServerSession private constructor(
    input: InputStream,
    output: OutputStream,
    private val root: Path,
) {
    /**
     * `busy` is true while any progress token is open; `task` is the title of the last-begun open
     * token that has one; `problem` is the latest error message the server showed, carried over by
     * every progress change.
     */
    data class Readiness(val busy: Boolean, val task: String?, val problem: String?)

    /**
     * `codeActions` is null when the server offers no code actions; an offer given as plain `true`
     * becomes an empty `CodeActionOptions`.
     */
    data class Features(val codeActions: CodeActionOptions?)

    /**
     * The full text last sent for a document and its version, which starts at 1 and rises by one
     * for each changed text.
     */
    private class Held(val version: Int, val text: String)

    /**
     * Written from the reader's threads by `changeProgress` and `showMessage`.
     */
    private val readinessState = MutableStateFlow(Readiness(busy = false, task = null, problem = null))
    val readiness: StateFlow<Readiness> = readinessState.asStateFlow()

    /** The reader thread only ever emits with tryEmit, so it never blocks. */
    private val publishing = MutableSharedFlow<DocumentDiagnostics>(
        extraBufferCapacity = 1024,
        onBufferOverflow = BufferOverflow.DROP_OLDEST,
    )
    /**
     * Hot flow: a collector sees only reports emitted after it subscribes, and a slow collector
     * loses the oldest once 1024 are buffered; `lastPublished` still gives the latest per address.
     */
    val published: Flow<DocumentDiagnostics> = publishing.asSharedFlow()

    /**
     * Completed only by `close`; `sync`, `call` and `requireHeld` check it and fail with `FAILED`
     * once it is done.
     */
    private val closing = CompletableDeferred<Unit>()
    val closed: Deferred<Unit> = closing

    /**
     * Set from the `initialize` answer, and set to true later if the server registers
     * `textDocument/diagnostic` at run time; unregistering does not reset it.
     */
    var pullsDiagnostics: Boolean = false
        private set
    var features: Features = Features(null)
        private set

    /**
     * Null before `initialize` answers or when the server names no sync; `sync` refuses both null
     * and `None`.
     */
    private var textSync: TextDocumentSyncKind? = null
    /**
     * True when the server's code action options say it resolves actions; `edit` only asks for a
     * resolve then.
     */
    private var resolvesActions = false

    /**
     * Keyed by the address callers pass to `sync`; addresses from the server go through `uriOf` so
     * they match these keys.
     */
    private val documents = ConcurrentHashMap<String, Held>()
    private val lastPublishedByUri = ConcurrentHashMap<String, DocumentDiagnostics>()
    /**
     * Open work-done tokens mapped to their titles in begin order; a plain map, so every access
     * holds its lock.
     */
    private val progress = LinkedHashMap<String, String?>()
    /**
     * Requests in flight, so `close` can fail them at once instead of leaving callers to wait out
     * their timeouts.
     */
    private val pending = ConcurrentHashMap.newKeySet<CompletableFuture<*>>()
    /**
     * Serialises `sync`, so versions are given out and sent to the server in the same order.
     */
    private val syncing = Mutex()
    /**
     * One command at a time, because `captured` holds a single list of edits.
     */
    private val commanding = Mutex()

    /** The edits the server asks to apply while one of its commands runs. */
    private val captured = AtomicReference<MutableList<WorkspaceEdit>?>()

    /**
     * Daemon threads named after the root folder; lsp4j reads and dispatches on them, and `init`
     * waits on one. `close` shuts them down.
     */
    private val executor = Executors.newCachedThreadPool { Thread(it, "lsp ${root.fileName}").apply { isDaemon = true } }
    /**
     * `Client` is an inner class, so the server's requests and notifications reach this session's
     * state; no message wrapper is given.
     */
    private val launcher = LSPLauncher.createClientLauncher(Client(), input, output, executor, null)
    private val server: LanguageServer = launcher.remoteProxy

    /**
     * The listening future ends when the server's output ends or reading fails; waiting for it on
     * the executor and then closing means a server that exits fails every pending request.
     */
    init {
        launcher.startListening().let { listening ->
            CompletableFuture.runAsync({ runCatching { listening.get() } }, executor).whenComplete { _, _ -> close() }
        }
    }

    /**
     * True only while open and when the held version equals the one given; after a sync moves a
     * document from 2 to 3, a `DocumentVersion` holding 2 is no longer held.
     */
    fun holds(at: DocumentVersion): Boolean = !closing.isCompleted && documents[at.uri]?.version == at.version

    fun heldText(uri: String): String? = documents[uri]?.text

    fun lastPublished(uri: String): DocumentDiagnostics? = lastPublishedByUri[uri]

    /**
     * Opens the document on the first call and sends its whole text again when it changed; an
     * unchanged text keeps its version. A null [text] is read from disk.
     */
    suspend fun sync(uri: String, language: String, text: String?): DocumentVersion {
        // An address that is not a readable file is sent as empty text.
        val content = text ?: withContext(Dispatchers.IO) {
            runCatching { Files.readString(Path.of(URI(uri))) }.getOrDefault("")
        }
        // The limit is checked before the lock: 4,000,000 characters pass, 4,000,001 fail with
        // `LIMIT`.
        if (content.length > MAX_TEXT) throw LanguageServerFailure(Kind.LIMIT, "The text has ${content.length} characters, more than $MAX_TEXT.")
        if (textSync == null || textSync == TextDocumentSyncKind.None) {
            throw LanguageServerFailure(Kind.UNSUPPORTED, "The server does not take open documents.")
        }
        return syncing.withLock {
            // Checked under the lock, so no document is opened or changed after `close` has
            // completed.
            if (closing.isCompleted) throw LanguageServerFailure(Kind.FAILED, "The connection is closed.")
            val held = documents[uri]
            when {
                // The first sync of an address opens it at version 1.
                held == null -> {
                    documents[uri] = Held(1, content)
                    send { server.textDocumentService.didOpen(DidOpenTextDocumentParams(TextDocumentItem(uri, language, 1, content))) }
                    DocumentVersion(uri, 1)
                }
                // Identical text sends nothing and keeps the version, so answers about it stay
                // valid.
                held.text == content -> DocumentVersion(uri, held.version)
                else -> {
                    // A held version 3 with different text becomes 4, and the stored text is
                    // replaced before the change is sent.
                    val version = held.version + 1
                    documents[uri] = Held(version, content)
                    // The whole text is sent, which servers that sync incrementally take too.
                    send {
                        server.textDocumentService.didChange(
                            DidChangeTextDocumentParams(VersionedTextDocumentIdentifier(uri, version), listOf(TextDocumentContentChangeEvent(content))),
                        )
                    }
                    DocumentVersion(uri, version)
                }
            }
        }
    }

    /** Pulls the document's problems; null when the server says they are unchanged or gives none. */
    suspend fun diagnostics(at: DocumentVersion): List<Diagnostic>? {
        // Also true when the server registered pulls after `initialize`.
        if (!pullsDiagnostics) throw LanguageServerFailure(Kind.UNSUPPORTED, "The server does not answer diagnostic pulls.")
        // Checked before and after the request, so a sync or close that came while waiting turns
        // the answer into a failure instead of one about other text.
        requireHeld(at)
        val report = call(PULL_TIMEOUT) { server.textDocumentService.diagnostic(DocumentDiagnosticParams(TextDocumentIdentifier(at.uri))) }
        requireHeld(at)
        // The left side is a full report with items; the right side, an unchanged report, gives
        // null.
        return report?.takeIf { it.isLeft }?.left?.items
    }

    suspend fun codeActions(at: DocumentVersion, range: Range, diagnostics: List<Diagnostic>): List<Either<Command, CodeAction>> {
        // Unlike `requireHeld`, a closed session is reported here as `STALE_DOCUMENT` and not
        // `FAILED`.
        val held = documents[at.uri]?.takeIf { it.version == at.version && !closing.isCompleted }
            ?: throw LanguageServerFailure(Kind.STALE_DOCUMENT, "${at.uri} is no longer at version ${at.version}.")
        // Start must not come after end: `(2,5)-(2,3)` is unordered, while `(2,3)-(2,3)` is an
        // empty range and passes.
        val ordered = range.start.line < range.end.line || (range.start.line == range.end.line && range.start.character <= range.end.character)
        // Both ends must be places `TextEdits.within` accepts in the held text.
        if (!ordered || !TextEdits.within(held.text, range.start) || !TextEdits.within(held.text, range.end)) {
            throw LanguageServerFailure(Kind.INVALID_POSITION, "The range $range lies outside the text.")
        }
        val actions = call(ACTION_TIMEOUT) {
            server.textDocumentService.codeAction(CodeActionParams(TextDocumentIdentifier(at.uri), range, CodeActionContext(diagnostics)))
        }
        // A change or close while the server was answering makes the actions stale.
        requireHeld(at)
        // A null answer gives no actions, and null entries are dropped.
        return actions.orEmpty().filterNotNull()
    }

    /**
     * The edits an action makes. An action without an edit is resolved first when the server can;
     * a command runs on the server, and the edits it asks to apply meanwhile are the result.
     */
    suspend fun edit(action: Either<Command, CodeAction>): List<DocumentEdits> {
        // A `Command` is run as it is; for a `CodeAction` this is replaced by the action's own
        // command.
        var command = action.left
        val edits = mutableListOf<WorkspaceEdit>()
        if (action.isRight) {
            var chosen = action.right
            // A resolve that answers null keeps the unresolved action.
            if (chosen.edit == null && resolvesActions) chosen = call(ACTION_TIMEOUT) { server.textDocumentService.resolveCodeAction(chosen) } ?: chosen
            // The action's own edit comes first, then any edits its command asks for.
            chosen.edit?.let(edits::add)
            command = chosen.command
        }
        if (command != null) edits += run(command)
        return edits.flatMap(::documentEdits)
    }

    /** Says goodbye to the server, then closes the connection. */
    suspend fun shutdown() {
        // An already closed session skips the goodbye; a refused, failed or late (3 seconds)
        // `shutdown` and a failed `exit` are ignored, so `close` always runs.
        if (!closing.isCompleted) {
            runCatching { call(SHUTDOWN_TIMEOUT) { server.shutdown() } }
            runCatching { server.exit() }
        }
        close()
    }

    fun close() {
        // `complete` is false when already done, so every later call returns at once; pending
        // callers wake with `FAILED`, and `shutdownNow` stops the reader.
        if (!closing.complete(Unit)) return
        pending.forEach { it.completeExceptionally(LanguageServerFailure(Kind.FAILED, "The connection closed.")) }
        executor.shutdownNow()
    }

    /**
     * `captured` is set before the command is sent, so edits the server asks for while it runs are
     * collected; `finally` clears it, so later requests are refused.
     */
    private suspend fun run(command: Command): List<WorkspaceEdit> = commanding.withLock {
        val edits = mutableListOf<WorkspaceEdit>()
        captured.set(edits)
        try {
            call(COMMAND_TIMEOUT) { server.workspaceService.executeCommand(ExecuteCommandParams(command.command, command.arguments.orEmpty())) }
        } finally {
            captured.set(null)
        }
        // Copied under the same lock `applyEdit` takes to add, since edits arrive on the reader's
        // threads.
        synchronized(edits) { edits.toList() }
    }

    /**
     * `documentChanges` is used when present and `changes` ignored then; one file create, rename
     * or delete fails the whole edit as `UNSUPPORTED`.
     */
    private fun documentEdits(edit: WorkspaceEdit): List<DocumentEdits> {
        edit.documentChanges?.let { changes ->
            return changes.map { change ->
                if (change.isRight) throw LanguageServerFailure(Kind.UNSUPPORTED, "The fix creates, renames or deletes a file.")
                val document = change.left
                val uri = uriOf(document.textDocument.uri)
                val version = document.textDocument.version
                val held = documents[uri]
                // The version is checked only when the server names one and the document is held:
                // server version 5 against held version 6 is `STALE_DOCUMENT`.
                if (version != null && held != null && held.version != version) {
                    throw LanguageServerFailure(Kind.STALE_DOCUMENT, "$uri is at version ${held.version}, not $version.")
                }
                DocumentEdits(uri, document.edits.orEmpty())
            }
        }
        // Plain `changes` carry no versions, so they pass unchecked.
        return edit.changes.orEmpty().map { (uri, edits) -> DocumentEdits(uriOf(uri), edits.orEmpty()) }
    }

    private fun requireHeld(at: DocumentVersion) {
        if (closing.isCompleted) throw LanguageServerFailure(Kind.FAILED, "The connection is closed.")
        if (!holds(at)) throw LanguageServerFailure(Kind.STALE_DOCUMENT, "${at.uri} is no longer at version ${at.version}.")
    }

    /**
     * A failed write closes the whole session before reporting `FAILED`, so later calls fail at
     * once.
     */
    private fun send(notify: () -> Unit) {
        try {
            notify()
        } catch (e: Exception) {
            close()
            throw LanguageServerFailure(Kind.FAILED, "The server could not be written to: ${e.message}", e)
        }
    }

    /**
     * Every request goes through here: closed check, send, entry in `pending`, timed wait, and
     * mapping of each failure to a `LanguageServerFailure`.
     */
    private suspend fun <T> call(timeout: Duration, request: () -> CompletableFuture<T>): T {
        if (closing.isCompleted) throw LanguageServerFailure(Kind.FAILED, "The connection is closed.")
        val future = try {
            request()
        } catch (e: Exception) {
            throw LanguageServerFailure(Kind.FAILED, "The server could not be written to: ${e.message}", e)
        }
        pending.add(future)
        // `close` may have run between the first check and `add`, and then never saw this future;
        // failing it here keeps it from waiting out the timeout.
        if (closing.isCompleted) future.completeExceptionally(LanguageServerFailure(Kind.FAILED, "The connection closed."))
        return try {
            withTimeout(timeout) { future.await() }
        } catch (e: TimeoutCancellationException) {
            future.cancel(true)
            throw LanguageServerFailure(Kind.TIMEOUT, "No answer within $timeout.", e)
        } catch (e: LanguageServerFailure) {
            throw e
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseErrorException) {
            // The server's error message is preferred over the exception's.
            throw LanguageServerFailure(Kind.FAILED, e.responseError?.message ?: e.message ?: "The server answered with an error.", e)
        } catch (e: Exception) {
            throw LanguageServerFailure(Kind.FAILED, "The exchange with the server broke: ${e.message}", e)
        } finally {
            // Removed on every exit path, so `pending` holds only requests still waiting.
            pending.remove(future)
        }
    }

    /**
     * Returns the `initialize` request, which completes only after the answer is recorded and
     * `initialized` is sent; `start` waits on it through `call`.
     */
    private fun initialize(options: Any?): CompletableFuture<*> {
        val capabilities = ClientCapabilities().apply {
            workspace = WorkspaceClientCapabilities().apply {
                applyEdit = true
                workspaceEdit = WorkspaceEditCapabilities().apply { documentChanges = true }
                configuration = true
                workspaceFolders = true
            }
            textDocument = TextDocumentClientCapabilities().apply {
                synchronization = SynchronizationCapabilities(false, false, false)
                publishDiagnostics = PublishDiagnosticsCapabilities().apply {
                    versionSupport = true
                    setTagSupport(DiagnosticsTagSupport(listOf(DiagnosticTag.Unnecessary, DiagnosticTag.Deprecated)))
                }
                diagnostic = DiagnosticCapabilities(false)
                codeAction = CodeActionCapabilities(
                    CodeActionLiteralSupportCapabilities(
                        CodeActionKindCapabilities(
                            listOf(CodeActionKind.Empty, CodeActionKind.QuickFix, CodeActionKind.Refactor, CodeActionKind.RefactorExtract,
                                CodeActionKind.RefactorInline, CodeActionKind.RefactorRewrite, CodeActionKind.Source, CodeActionKind.SourceOrganizeImports),
                        ),
                    ),
                    false,
                ).apply {
                    // The server may leave `edit` out of an action and fill it in on resolve,
                    // which `edit` asks for.
                    isPreferredSupport = true
                    dataSupport = true
                    resolveSupport = CodeActionResolveSupportCapabilities(listOf("edit"))
                }
            }
            // Lets the server report progress, which drives `readiness`.
            window = WindowClientCapabilities().apply { workDoneProgress = true }
        }
        val params = InitializeParams().apply {
            processId = ProcessHandle.current().pid().toInt()
            @Suppress("DEPRECATION")
            rootUri = root.toUri().toString()
            @Suppress("DEPRECATION")
            rootPath = root.toString()
            // A root without a file name, such as a file system root, is named by its whole path.
            workspaceFolders = listOf(WorkspaceFolder(root.toUri().toString(), root.fileName?.toString() ?: root.toString()))
            clientInfo = ClientInfo("altatix")
            initializationOptions = options
            this.capabilities = capabilities
        }
        // Capabilities are recorded before `initialized` is sent, and before the future `start`
        // waits on completes.
        return server.initialize(params).thenApply { result ->
            val offered = result.capabilities
            textSync = offered.textDocumentSync?.let { sync ->
                if (sync.isLeft) sync.left else sync.right.change.takeIf { sync.right.openClose == true } ?: TextDocumentSyncKind.None
            }
            pullsDiagnostics = offered.diagnosticProvider != null
            // `false` gives null, as does no provider at all.
            val actions = offered.codeActionProvider?.let { if (it.isLeft) CodeActionOptions().takeIf { _ -> it.left == true } else it.right }
            resolvesActions = actions?.resolveProvider == true
            features = Features(actions)
            server.initialized(InitializedParams())
        }
    }

    /**
     * A begin stores its title; a report keeps the stored title; an end removes the token. A
     * report for a token not yet begun adds it without a title, and it still counts as busy.
     */
    private fun changeProgress(token: String, title: String?, ended: Boolean) {
        val updated = synchronized(progress) {
            if (ended) progress.remove(token) else progress[token] = title ?: progress[token]
            Readiness(progress.isNotEmpty(), progress.values.lastOrNull { it != null }, readinessState.value.problem)
        }
        // Set outside the lock, which only guards the map.
        readinessState.value = updated
    }

    private inner class Client : LanguageClient {
        override fun telemetryEvent(`object`: Any?) {}

        override fun publishDiagnostics(diagnostics: PublishDiagnosticsParams) {
            // Addresses are brought to the form the documents are keyed by, so `lastPublished`
            // finds them.
            val uri = uriOf(diagnostics.uri)
            // A report with no version is about the version held when it came.
            val said = DocumentDiagnostics(uri, diagnostics.version ?: documents[uri]?.version, diagnostics.diagnostics.orEmpty())
            // Kept even when no collector is listening.
            lastPublishedByUri[said.uri] = said
            // With a buffer that drops the oldest, `tryEmit` never suspends and always succeeds.
            publishing.tryEmit(said)
        }

        override fun showMessage(message: MessageParams) {
            // Only errors become `problem`; other message types are ignored.
            if (message.type == MessageType.Error) readinessState.value = readinessState.value.copy(problem = message.message)
        }

        /**
         * No choice is ever taken; the answer is always null.
         */
        override fun showMessageRequest(request: ShowMessageRequestParams): CompletableFuture<MessageActionItem?> =
            CompletableFuture.completedFuture(null)

        override fun logMessage(message: MessageParams) {}

        override fun applyEdit(params: ApplyWorkspaceEditParams): CompletableFuture<ApplyWorkspaceEditResponse> {
            // Only a command of ours may edit; anything else is refused rather than lost.
            val into = captured.get() ?: return CompletableFuture.completedFuture(ApplyWorkspaceEditResponse(false))
            synchronized(into) { into.add(params.edit) }
            return CompletableFuture.completedFuture(ApplyWorkspaceEditResponse(true))
        }

        override fun registerCapability(params: RegistrationParams): CompletableFuture<Void?> {
            // Only `textDocument/diagnostic` is recorded; other registrations are accepted and
            // ignored.
            if (params.registrations.orEmpty().any { it.method == "textDocument/diagnostic" }) pullsDiagnostics = true
            return CompletableFuture.completedFuture(null)
        }

        override fun unregisterCapability(params: UnregistrationParams): CompletableFuture<Void?> = CompletableFuture.completedFuture(null)

        override fun workspaceFolders(): CompletableFuture<List<WorkspaceFolder>> =
            CompletableFuture.completedFuture(listOf(WorkspaceFolder(root.toUri().toString(), root.fileName?.toString() ?: root.toString())))

        /**
         * One null per item asked, so the answer lists as many values as the request.
         */
        override fun configuration(params: ConfigurationParams): CompletableFuture<List<Any?>> =
            CompletableFuture.completedFuture(params.items.map { null })

        override fun createProgress(params: WorkDoneProgressCreateParams): CompletableFuture<Void?> = CompletableFuture.completedFuture(null)

        override fun notifyProgress(params: ProgressParams) {
            // A number token is keyed by its string form.
            val token = params.token.let { if (it.isLeft) it.left else it.right.toString() }
            // Only work-done progress is handled; other progress values are ignored.
            val value = params.value?.takeIf { it.isLeft }?.left ?: return
            when (value) {
                is WorkDoneProgressBegin -> changeProgress(token, value.title ?: value.message, ended = false)
                is WorkDoneProgressReport -> changeProgress(token, null, ended = false) // the task stays the begin's title
                is WorkDoneProgressEnd -> changeProgress(token, null, ended = true)
            }
        }
    }

    companion object {
        /** The most characters a document may have to be sent. */
        private const val MAX_TEXT = 4_000_000

        /**
         * Each request's wait, counted from when it is sent; a timeout fails it as `TIMEOUT`.
         */
        private val INITIALIZE_TIMEOUT = 60.seconds
        private val PULL_TIMEOUT = 20.seconds
        private val ACTION_TIMEOUT = 10.seconds
        private val COMMAND_TIMEOUT = 20.seconds
        private val SHUTDOWN_TIMEOUT = 3.seconds

        /**
         * Connects over [input] and [output] and finishes `initialize`/`initialized` before it
         * returns, so [features] are known.
         */
        suspend fun start(input: InputStream, output: OutputStream, root: Path, options: Any?): LanguageServerSession {
            // The constructor already starts listening, so the session must be closed on any
            // failure after this.
            val session = LanguageServerSession(input, output, root)
            try {
                session.call(INITIALIZE_TIMEOUT) { session.initialize(options) }
            } catch (e: Throwable) {
                session.close()
                throw e
            }
            return session
        }

        /** The form callers key documents by, for an address the server sent. */
        private fun uriOf(uri: String): String = runCatching { Path.of(URI(uri)).normalize().toUri().toString() }.getOrDefault(uri)
    }
}
