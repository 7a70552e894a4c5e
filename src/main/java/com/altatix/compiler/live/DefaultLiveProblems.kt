package com.altatix.compiler.live

import com.altatix.client.request.LiveCheckRequest
import com.altatix.client.request.LiveFixRequest
import com.altatix.client.request.LiveFixesRequest
import com.altatix.client.response.LiveCheckResponse
import com.altatix.client.response.LiveEditResponse
import com.altatix.client.response.LiveFixResponse
import com.altatix.client.response.LiveFixedResponse
import com.altatix.client.response.LiveFixesResponse
import com.altatix.client.response.LiveProblemsResponse
import com.altatix.codewriter.CodeWriter
import com.altatix.compiler.CompilerException
import com.altatix.languagehost.LanguageAdapter
import com.altatix.languagehost.LanguageHost
import com.altatix.languagehost.RunningServer
import com.altatix.languagehost.ServerStart
import com.altatix.languagehost.ServerState
import com.altatix.languageserver.DocumentDiagnostics
import com.altatix.languageserver.DocumentEdits
import com.altatix.languageserver.LanguageServerFailure
import com.altatix.languageserver.LanguageServerSession
import com.altatix.languageserver.TextEdits
import java.net.URI
import java.nio.file.Path
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.TimeSource
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import org.eclipse.lsp4j.CodeAction
import org.eclipse.lsp4j.CodeActionKind
import org.eclipse.lsp4j.Command
import org.eclipse.lsp4j.Diagnostic
import org.eclipse.lsp4j.Position
import org.eclipse.lsp4j.Range
import org.eclipse.lsp4j.jsonrpc.messages.Either

/**
 * Tells you what is wrong while you type, by asking the file's language server, and offers the
 * fixes it knows.
 *
 * Fixes are worked out when asked, from the text being looked at, and held until one is chosen.
 * Edits to the file being looked at come back to the view; edits to other files in the folder are
 * read and saved through [writer].
 */
class DefaultLiveProblems(
    private val servers: LanguageHost,
    private val writer: CodeWriter,
) : LiveProblems {
    /**
     * SupervisorJob keeps one failed collector or pull from cancelling the rest.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    /** One stream for everything that comes back, late answers included. */
    private val out = MutableSharedFlow<LiveProblemsResponse>(
        extraBufferCapacity = 256,
        onBufferOverflow = BufferOverflow.DROP_OLDEST,
    )

    /** The file each server was last told about, by the URI the server knows it by. */
    private val checked = ConcurrentHashMap<String, CheckedFile>()

    /** The pull running for each file. A newer change cancels this one rather than waiting for it. */
    private val asking = ConcurrentHashMap<String, Job>()

    /** One collector per connection, from open to close. */
    private val listening = ConcurrentHashMap<LanguageServerSession, Job>()

    /** Fixes worked out and not yet chosen, held in server memory keyed by the file they fix. */
    private val offered = ConcurrentHashMap<String, OfferedFixes>()

    /**
     * Ids are never reused across files or lists, so fix can find an action by id alone, and an id
     * from a replaced list matches nothing.
     */
    private val ids = AtomicLong()

    /** The folder the state above was kept against, so opening another clears it. */
    private val folder = AtomicReference<Path?>()

    override fun watch(): Flow<LiveProblemsResponse> = out.asSharedFlow()

    override suspend fun check(request: LiveCheckRequest): LiveCheckResponse {
        // No open folder, no language for the file, or a path outside the folder all give "none".
        val place = place(request.file) ?: return LiveCheckResponse(status = "none")

        val server = when (val started = servers.start(place.adapter, place.project)) {
            is ServerStart.Unavailable -> return LiveCheckResponse(
                status = "unavailable",
                language = place.adapter.title,
                unavailable = started.reason,
                installable = servers.state(place.adapter, place.project)
                    .let { it is ServerState.Unavailable && it.installable },
            )
            is ServerStart.Running -> started.server
        }

        return try {
            val file = give(place, server, request.file, request.text, request.revision)

            // A server that answers its own questions is asked. One that pushes waits to be spoken
            // to, so the answer it already gave is used.
            if (server.session.pullsDiagnostics) {
                // Cancels any pull still running for this file before asking.
                ask(place.uri, file)
            } else {
                // Replays the server's last report for this address through the same version
                // checks as a live one.
                server.session.lastPublished(place.uri)?.let { said(server.session, it) }
            }

            val doing = server.session.readiness.value
            LiveCheckResponse(
                status = "checking",
                language = place.adapter.title,
                progress = doing.task.takeIf { doing.busy } ?: if (doing.busy) "Loading the project" else null,
            )
        } catch (e: LanguageServerFailure) {
            LiveCheckResponse(
                status = "unavailable",
                language = place.adapter.title,
                unavailable = unavailable(e, place.adapter, server),
            )
        }
    }

    override suspend fun fixes(request: LiveFixesRequest): LiveFixesResponse {
        val place = place(request.file) ?: return LiveFixesResponse()

        val server = when (val started = servers.start(place.adapter, place.project)) {
            is ServerStart.Unavailable -> return LiveFixesResponse(unavailable = started.reason)
            is ServerStart.Running -> started.server
        }
        val session = server.session
        // No code action support means no fixes can be listed.
        if (session.features.codeActions == null) {
            return LiveFixesResponse(
                unavailable = "The ${place.adapter.title} language server offers no fixes.",
            )
        }

        return try {
            val file = give(place, server, request.file, request.text, request.revision)
            val range = Range(
                Position(request.line, request.character),
                Position(request.endLine, request.endCharacter),
            )

            // The problems this place is near are what makes the list relevant.
            val known = known(file).filter { LiveDiagnostics.touches(it, range) }
            // Sorted below on two keys where false sorts first. A preferred refactor, then a plain
            // quick fix, then a plain refactor gives (false, true), (true, false), (true, true),
            // in that order.
            val actions = session.codeActions(file.at, range, known)

            // Preferred fixes first, then quick fixes. The sort is stable, so each keeps the order
            // the server gave it.
            val held = actions.sortedWith(
                compareBy<Either<Command, CodeAction>>(
                    { !(it.isRight && it.right.isPreferred == true) },
                    { !(it.isRight && (it.right.kind ?: "").startsWith(CodeActionKind.QuickFix)) },
                ),
            )
                .associateBy { "fix-${ids.incrementAndGet()}" }

            // Replaces any list held for this file, so ids from its earlier list stop resolving.
            offered[request.file] = OfferedFixes(
                file = request.file,
                root = place.root,
                session = session,
                at = file.at,
                actions = held,
            )

            LiveFixesResponse(
                fixes = held.map { (id, action) ->
                    if (action.isLeft) {
                        LiveFixResponse(
                            id = id,
                            title = action.left.title,
                        )
                    } else {
                        val action = action.right
                        LiveFixResponse(
                            id = id,
                            title = action.title,
                            kind = action.kind,
                            preferred = action.isPreferred == true,
                        )
                    }
                },
            )
        } catch (e: LanguageServerFailure) {
            when (e.kind) {
                // A range outside the file is the caller's mistake, so it is a 400 rather than an
                // unavailable server.
                LanguageServerFailure.Kind.INVALID_POSITION -> throw CompilerException(
                    400,
                    "That place is outside the file.",
                )
                // The file changed while the fixes were worked out, so nothing is offered.
                LanguageServerFailure.Kind.STALE_DOCUMENT -> LiveFixesResponse()
                else -> LiveFixesResponse(unavailable = unavailable(e, place.adapter, server))
            }
        }
    }

    override suspend fun fix(request: LiveFixRequest): LiveFixedResponse {
        // Resolved by identifier alone: the action is in this server's memory.
        val listed = offered.values.firstOrNull { request.id in it.actions }
            ?: throw CompilerException(
                409,
                CHANGED,
            )
        val session = listed.session
        // The actions were worked out against that version; if the connection no longer holds it,
        // their edits would land on other text.
        if (!session.holds(listed.at)) {
            throw CompilerException(
                409,
                CHANGED,
            )
        }

        val edits = try {
            session.edit(listed.actions.getValue(request.id))
        } catch (e: LanguageServerFailure) {
            val message = when (e.kind) {
                LanguageServerFailure.Kind.UNSUPPORTED -> when {
                    e.message?.contains("file") == true -> "This fix creates, renames or deletes a file, which is not done from here yet."
                    else -> "This fix needs something the editor does not do yet."
                }
                LanguageServerFailure.Kind.TIMEOUT -> "The language server did not answer in time. Try again."
                else -> "The language server could not work this fix out. Try again."
            }
            throw CompilerException(422, message)
        }

        // One answer at a time. The list it was picked from no longer stands, so neither does any
        // other id against this file.
        offered.remove(listed.file, listed)

        return apply(listed, edits)
    }

    override suspend fun forget(file: String) {
        val root = servers.folder() ?: return
        // Built the same way as place builds it, so the keys match the ones stored there.
        val uri = root.resolve(file.trimStart('/')).normalize().toUri().toString()
        checked.remove(uri)
        // Cancels any pull running for the file.
        asking.remove(uri)?.cancel()
        offered.remove(file)
    }

    fun close() {
        scope.cancel()
    }

    /**
     * Which language owns [file], as far as this endpoint goes: the folder, where it sits in it, and
     * the address its server will call it by. A file outside the folder is not checked.
     */
    private fun place(file: String): Place? {
        val root = servers.folder() ?: return null

        // State kept for another folder is dropped once a different one is open.
        if (folder.getAndSet(root) != root) forgetAll()

        val adapter = servers.adapterFor(file) ?: return null
        // The leading slash is trimmed because resolving an absolute path ignores root.
        val path = root.resolve(file.trimStart('/')).normalize()
        // Normalizing first means "../x.kt" ends outside root and is refused, as is the folder
        // itself.
        if (!path.startsWith(root) || path == root) return null
        return Place(root, adapter, adapter.projectOf(root, path), path.toUri().toString())
    }

    /** Drops everything kept for the previous folder. */
    private fun forgetAll() {
        // Connection collectors are kept; only state tied to the old folder's files goes.
        checked.clear()
        offered.clear()
        asking.values.forEach(Job::cancel)
        asking.clear()
    }

    private suspend fun give(
        place: Place,
        server: RunningServer,
        file: String,
        text: String?,
        revision: Long,
    ): CheckedFile {
        val session = server.session
        server.used()
        listen(session)
        // Falls back to the adapter's first language; this throws when it has none.
        val language = place.adapter.languageOf(file) ?: place.adapter.languages.values.first()
        val at = session.sync(place.uri, language, text)

        val previous = checked[place.uri]
        val reused = previous?.takeIf {
            // The earlier answer is reused only when the same connection still holds the same
            // version and has already answered. Then the new record starts complete, and fixes
            // need not wait for the server again.
            it.session === session && it.at.version == at.version && session.holds(it.at) && it.heard.isCompleted
        }

        return CheckedFile(
            file = file,
            revision = revision,
            session = session,
            at = at,
            server = place.adapter.title,
            sent = TimeSource.Monotonic.markNow(),
            // Hidden only while the project is loaded in part.
            unseen = place.adapter.blindSpot.takeIf { place.adapter.partial(place.project) != null },
            said = reused?.said.orEmpty(),
        ).also {
            if (reused != null) it.heard.complete(Unit)
            checked[place.uri] = it
        }
    }

    /**
     * The problems for a file, waiting for them when nothing has been heard yet. A server that
     * answers pulls is asked; one that only pushes is given a short while to speak.
     */
    private suspend fun known(file: CheckedFile): List<Diagnostic> {
        // Once heard, the stored answer is returned without asking again.
        if (file.heard.isCompleted) return file.said

        if (file.session.pullsDiagnostics) {
            try {
                file.session.diagnostics(file.at)?.let { send(file, it) }
            } catch (e: LanguageServerFailure) {
                // A stale document is the caller's to report; any other failure leaves what is known.
                if (e.kind == LanguageServerFailure.Kind.STALE_DOCUMENT) throw e
            }
        } else {
            // After FIX_PATIENCE (800 ms) the wait ends with null, and whatever has been said,
            // possibly nothing, is used.
            withContext(Dispatchers.Default) { withTimeoutOrNull(FIX_PATIENCE) { file.heard.await() } }
        }
        return file.said
    }

    private fun listen(session: LanguageServerSession) {
        // One collector passes on what the server publishes for the life of the connection; a
        // second lets go of it once the connection closes.
        listening.computeIfAbsent(session) {
            // Runs up to its first suspension before listen returns, so the collector is in place
            // before give syncs the file.
            val job = scope.launch(start = CoroutineStart.UNDISPATCHED) {
                session.published.collect { said(session, it) }
            }
            scope.launch {
                session.closed.await()
                listening.remove(session)?.cancel()
            }
            job
        }
    }

    /** Told which file a server is reporting on, rather than asked by anything waiting. */
    private fun said(session: LanguageServerSession, report: DocumentDiagnostics) {
        val file = checked[report.uri] ?: return

        // The report has to be about this connection's copy of the file: another connection may
        // have the same one open.
        if (file.session !== session) return
        // A report with no version is taken as current, and one for another version is ignored.
        if (report.version != null && report.version != file.at.version) return
        send(file, report.diagnostics)
    }

    /** Asks for a file's problems, cancelling the pull still running for it. */
    private fun ask(uri: String, file: CheckedFile) {
        // Started lazily so the job is in the map and its completion handler is set before it can
        // run. A pull that finished at once would otherwise remove its entry before being added,
        // leaving a finished job in the map.
        val job = scope.launch(start = CoroutineStart.LAZY) {
            try {
                file.session.diagnostics(file.at)?.let { send(file, it) }
            } catch (e: LanguageServerFailure) {
                // A failed pull leaves what was known; the next change asks again.
            }
        }
        asking.put(uri, job)?.cancel()
        // Removes the entry only while it is still this job, so a newer pull for the same file is
        // never dropped.
        job.invokeOnCompletion { asking.remove(uri, job) }
        job.start()
    }

    private fun send(file: CheckedFile, diagnostics: List<Diagnostic>) {
        // Only the file last checked at this address is answered; a late answer for one since
        // replaced or forgotten is dropped.
        if (checked[file.at.uri] !== file) return

        // The answer is stored before heard completes, so anything waiting in known sees it once
        // it wakes.
        file.said = diagnostics
        file.heard.complete(Unit)

        // Filtered on the way out; what is remembered is the whole answer.
        val filtered = file.unseen?.let { hidden -> diagnostics.filterNot(hidden) } ?: diagnostics
        val problems = LiveDiagnostics.problems(file.file, file.server, filtered)

        // Nothing has changed since the last time something was said, so there is nothing to say.
        if (file.passedOn == problems) return

        // Repeated identical reports, such as a push followed by a pull, reach the view once.
        file.passedOn = problems
        // With DROP_OLDEST tryEmit never suspends or fails. Past 256 buffered answers the oldest
        // are lost, and with no collector the answer goes nowhere.
        out.tryEmit(
            LiveProblemsResponse(
                file = file.file,
                revision = file.revision,
                server = file.server,
                problems = problems,
                elapsed = file.sent.elapsedNow().inWholeMilliseconds,
            ),
        )
    }

    /**
     * Carries out a chosen fix. Edits to the file being looked at come back to the view; other
     * files are read and saved through the writer, each against the version it was read at.
     */
    private suspend fun apply(listed: OfferedFixes, edits: List<DocumentEdits>): LiveFixedResponse {
        // The file in the editor is never handed to the writer: its edits go back to the view.
        val current = mutableListOf<List<LiveEditResponse>>()
        val pending = LinkedHashMap<String, Pending>() // path → latest version and content

        for ((uri, perFile) in edits) {
            if (uri == listed.at.uri) {
                current.add(
                    perFile.map {
                        // A null newText deletes the range.
                        LiveEditResponse(
                            line = it.range.start.line,
                            character = it.range.start.character,
                            endLine = it.range.end.line,
                            endCharacter = it.range.end.character,
                            text = it.newText ?: "",
                        )
                    },
                )
                continue
            }

            // Only files inside the open folder are written.
            val path = pathOf(listed.root, uri) ?: throw CompilerException(
                422,
                "This fix changes a file outside the open folder, which is not done from here.",
            )

            // A path edited by more than one entry is read once, and later edits apply to the
            // already edited text.
            val file = pending.getOrPut(path) {
                // A file missing or outside the folder is a conflict, as is one changed on disk at save.
                val read = try { writer.read(path) } catch (e: CodeWriter.Conflict) { throw CompilerException(409, e.message) }

                // Text the server holds for the file that differs from disk has not been saved, and
                // writing over it would lose it.
                val held = listed.session.heldText(uri)
                // The server's copy is compared with CRLF turned to LF. A null means it holds no
                // text for the file, and disk is used as is.
                if (held != null && held.replace("\r\n", "\n") != read.text) throw CompilerException(
                    409,
                    "$path has changes that are not saved. Save it, then choose the fix again.",
                )

                // The version read is passed to save, so the write is made against what was read.
                Pending(read.version, read.text)
            }

            // Edits that no longer fit the text come back as a failure here and are reported as a
            // conflict.
            file.text = try {
                TextEdits.apply(file.text, perFile)
            } catch (e: LanguageServerFailure) {
                throw CompilerException(
                    409,
                    "$path changed since the fix was worked out. Choose the fix again.",
                )
            }
        }

        // Nothing is written until every file has been worked out, so a fix that fails part way
        // changes nothing.
        for ((path, file) in pending) try {
            writer.save(path, file.text, file.version)
        } catch (e: CodeWriter.Conflict) {
            throw CompilerException(409, e.message)
        }

        return LiveFixedResponse(
            editedFile = current,
            otherFiles = pending.keys.toList(),
        )
    }

    private class Pending(val version: String, var text: String)

    private fun pathOf(root: Path, uri: String): String? {
        /**
         * A malformed or non-file URI gives null, which is reported as outside the folder.
         */
        val path = runCatching { Path.of(URI(uri)).normalize() }.getOrNull() ?: return null
        if (!path.startsWith(root) || path == root) return null
        /**
         * Joined with "/" on every platform: root/src/a.kt becomes "src/a.kt".
         */
        return root.relativize(path).joinToString("/")
    }

    /**
     * Describes a failure. A timeout or a limit is reported as such; any other failure stops the
     * server, so it starts again with the next change.
     */
    private fun unavailable(e: LanguageServerFailure, adapter: LanguageAdapter, server: RunningServer): String = when (e.kind) {
        LanguageServerFailure.Kind.UNSUPPORTED ->
            "The ${adapter.title} language server does not check files as they are typed."
        LanguageServerFailure.Kind.TIMEOUT ->
            "The ${adapter.title} language server did not answer in time. It may still be loading the project."
        LanguageServerFailure.Kind.LIMIT ->
            "This file is too large for the ${adapter.title} language server to check as you type."
        else -> {
            System.err.println("Live problems: the ${adapter.title} language server failed: $e")
            // Stopping drops this server, so the next start launches a new one.
            servers.stop(server)
            "The ${adapter.title} language server stopped. It starts again with the next change."
        }
    }

    private class Place(
        val root: Path,
        val adapter: LanguageAdapter,
        val project: Path,
        val uri: String,
    )

    private companion object {
        const val CHANGED = "The code changed since the fixes were listed. Ask for them again."

        /** How long a server that only pushes is waited for before its problems are used as they are. */
        val FIX_PATIENCE = 800.milliseconds
    }
}
