/*
 * Keeps one server slot per adapter id and project path, moving through Launching, Up and Down.
 * start claims an empty slot with putIfAbsent and launches in the host's scope, while concurrent
 * callers await the same deferred. launch starts the process and session, then swaps Launching for
 * Up only if the slot still holds its own entry. watch then turns readiness into sync timings and
 * drops the slot when the session closes. folder, stop, forget, install and an idle sweep clear
 * slots, and every change emits on `changes`.
 */
package com.altatix.languagehost

import com.altatix.languagehost.install.ServerInstallException
import com.altatix.languageserver.LanguageServerFailure
import com.altatix.languageserver.LanguageServerSession
import java.io.File
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.runInterruptible

/**
 * Holds one language server per adapter and project of the open folder: starts, stops and
 * forgets them, reports their state and sync timings, and installs servers that npm serves into
 * [installs] (its `bin` is searched before [finder]).
 */
class LanguageHost(
    private val syncs: ServerSyncs,
    private val open: () -> Path?,
    val adapters: List<LanguageAdapter> = LanguageAdapters.all,
    private val finder: ExecutableFinder = ExecutableFinder(),
    private val installs: Path = Path.of(System.getProperty("user.home"), ".local"),
) : AutoCloseable {
    /**
     * These are not data classes, so remove and replace with a value compare by identity. That
     * lets a stale launch or watcher never touch a newer slot under the same key.
     */
    private sealed interface Slot {
        class Launching(val result: CompletableDeferred<ServerStart>) : Slot
        class Up(val server: RunningServer) : Slot
        class Down(val reason: String, val installable: Boolean) : Slot
    }

    /** A sync in progress, of the launch [by] made. */
    private class Sync(val by: Slot, val kind: String, val startedAt: Long, @Volatile var task: String?)

    /**
     * The SupervisorJob lets one failed launch or watcher fail alone. The IO dispatcher suits the
     * blocking process waits.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val slots = ConcurrentHashMap<Pair<String, Path>, Slot>()
    private val installing = ConcurrentHashMap<String, ServerState.Installing>()
    private val syncing = ConcurrentHashMap<Pair<String, Path>, Sync>()
    private val last = ConcurrentHashMap<Pair<String, Path>, ServerSyncTiming>()
    /**
     * Keys that have ever launched: the first launch of a key is timed as "start", and later ones
     * as "restart".
     */
    private val launched = ConcurrentHashMap.newKeySet<Pair<String, Path>>()
    /**
     * The folder last seen by folder(). Sync timings use it as their folder.
     */
    private val opened = AtomicReference<Path?>()

    /**
     * A one-slot buffer that drops the oldest entry never makes tryEmit fail, and a burst of
     * changes collapses into one pending signal.
     */
    private val changing = MutableSharedFlow<Unit>(extraBufferCapacity = 1, onBufferOverflow = BufferOverflow.DROP_OLDEST)
    val changes: Flow<Unit> = changing.asSharedFlow()

    init {
        /**
         * Runs every minute. A server whose lastUsed is more than 30 minutes old is stopped.
         */
        scope.launch {
            while (true) {
                delay(IDLE_CHECK_MS)
                val idle = System.currentTimeMillis() - IDLE_MS
                slots.values.mapNotNull { (it as? Slot.Up)?.server }.filter { it.lastUsed < idle }.forEach(::stop)
            }
        }
    }

    /** The open folder; once it has changed, the servers of projects outside it are stopped and forgotten. */
    fun folder(): Path? {
        // Normalized so that startsWith against the normalized project keys compares paths of the
        // same form.
        val folder = open()?.toAbsolutePath()?.normalize()
        val before = opened.getAndSet(folder)
        if (before != folder) {
            // A null folder drops every slot. Launching slots go too, and their launch then fails
            // its replace and shuts its own server down.
            slots.entries.filter { folder == null || !it.key.second.startsWith(folder) }.forEach { (key, slot) ->
                if (slots.remove(key, slot)) (slot as? Slot.Up)?.let { end(it.server) }
            }
            changed()
        }
        return folder
    }

    fun adapterFor(file: String): LanguageAdapter? = adapters.firstOrNull { it.languageOf(file) != null }

    fun adapter(id: String): LanguageAdapter? = adapters.firstOrNull { it.id == id }

    /** The running server, or one launched and initialized now; unavailable while an install runs. */
    suspend fun start(adapter: LanguageAdapter, project: Path): ServerStart {
        val key = adapter.id to project
        // The loop only goes round again after a closed Up slot is removed or a putIfAbsent race
        // is settled. The winner then finds its own Launching slot and awaits it like any other
        // caller.
        while (true) {
            if (installing.containsKey(adapter.id)) return ServerStart.Unavailable("The ${adapter.title} language server is being installed.")
            when (val slot = slots[key]) {
                is Slot.Up -> if (!slot.server.session.closed.isCompleted) return ServerStart.Running(slot.server) else slots.remove(key, slot)
                is Slot.Launching -> return slot.result.await()
                is Slot.Down -> return ServerStart.Unavailable(slot.reason)
                null -> {
                    val mine = Slot.Launching(CompletableDeferred())
                    if (slots.putIfAbsent(key, mine) == null) {
                        changed()
                        // The launch runs in the host's scope, not the caller's, so a cancelled
                        // caller does not abort it for others waiting.
                        scope.launch { mine.result.complete(launch(adapter, project, key, mine)) }.invokeOnCompletion { failed ->
                            // A launch that threw, or the host closing, still answers whoever waits.
                            if (failed != null) mine.result.complete(down(key, mine, "The ${adapter.title} language server could not be started: ${failed.message}", false))
                        }
                    }
                }
            }
        }
    }

    fun state(adapter: LanguageAdapter, project: Path): ServerState {
        installing[adapter.id]?.let { return it }
        // A closed Up slot reads as Stopped here but is left in place. start removes it.
        return when (val slot = slots[adapter.id to project]) {
            is Slot.Up -> if (slot.server.session.closed.isCompleted) ServerState.Stopped else ServerState.Running(slot.server)
            is Slot.Launching -> ServerState.Starting
            is Slot.Down -> ServerState.Unavailable(slot.reason, slot.installable)
            null -> ServerState.Stopped
        }
    }

    fun running(adapterId: String, project: Path): RunningServer? =
        (slots[adapterId to project] as? Slot.Up)?.server?.takeIf { !it.session.closed.isCompleted }

    /** Drops the server at once, so the next start launches a new one; it is shut down meanwhile. */
    fun stop(server: RunningServer) {
        val key = server.adapter.id to server.project
        (slots[key] as? Slot.Up)?.takeIf { it.server === server }?.let { slots.remove(key, it) }
        end(server)
        changed()
    }

    /** Forgets why the project's servers could not start, so the next start tries afresh. */
    fun forget(project: Path) {
        // Only Down slots go; running and launching servers are kept.
        slots.entries.filter { it.key.second == project && it.value is Slot.Down }.forEach { slots.remove(it.key, it.value) }
        changed()
    }

    /** Installs the adapter's server with npm; refuses with [ServerInstallException]. */
    suspend fun install(adapter: LanguageAdapter) {
        if (adapter.packages.isEmpty()) throw ServerInstallException(404, "No installer is known for the ${adapter.title} language server.")
        val npm = finder.find("npm") ?: throw ServerInstallException(503, "npm is not installed, so the ${adapter.title} language server cannot be installed.")
        // putIfAbsent makes installs exclusive per adapter id. From here on, start answers
        // Unavailable for this adapter.
        if (installing.putIfAbsent(adapter.id, ServerState.Installing(0, null)) != null) {
            throw ServerInstallException(409, "The ${adapter.title} language server is already being installed.")
        }
        changed()
        // npm tells no sizes, so progress is what has landed in its folder so far.
        val modules = installs.resolve("lib/node_modules")
        // Example: 40,000,000 bytes before and 52,000,000 at a tick report 12,000,000. maxOf keeps
        // the figure at zero or more if npm removes files.
        val before = bytesIn(modules)
        val measuring = scope.launch {
            while (true) {
                delay(INSTALL_CHECK_MS)
                installing.replace(adapter.id, ServerState.Installing(maxOf(0L, bytesIn(modules) - before), null))
                changed()
            }
        }
        try {
            // runInterruptible lets cancelling the caller interrupt the blocking read and wait.
            val (status, output) = runInterruptible(Dispatchers.IO) {
                val process = ProcessBuilder(listOf(npm.toString(), "install", "--global", "--prefix", installs.toString()) + adapter.packages)
                    .redirectErrorStream(true)
                    .also { it.environment()["PATH"] = pathWith(npm) }
                    .start()
                try {
                    // Reading all of the merged output before waitFor keeps the pipe drained, so
                    // npm cannot stall on a full buffer.
                    val output = process.inputStream.bufferedReader().readText()
                    process.waitFor() to output
                } finally {
                    // destroy in finally also ends npm when the read was interrupted.
                    process.destroy()
                }
            }
            if (status != 0) {
                // Prefers the last line that mentions ERR, else the last non-blank line.
                val said = output.lines().lastOrNull { it.contains("ERR", ignoreCase = true) } ?: output.lines().lastOrNull { it.isNotBlank() }
                throw ServerInstallException(502, "npm could not install the ${adapter.title} language server (exit $status): ${said.orEmpty().trim()}")
            }
            // Clears this adapter's Down slots in every project, such as "not installed", so the
            // next start retries.
            slots.entries.filter { it.key.first == adapter.id && it.value is Slot.Down }.forEach { slots.remove(it.key, it.value) }
        } finally {
            // Runs on success and failure alike: it stops progress, unblocks starts and signals
            // the change.
            measuring.cancel()
            installing.remove(adapter.id)
            changed()
        }
    }

    fun syncingSince(adapterId: String, project: Path): Long? = syncing[adapterId to project]?.startedAt

    fun lastSync(adapterId: String, project: Path): ServerSyncTiming? = last[adapterId to project]

    /**
     * Processes are destroyed without a shutdown request. Cancelling the scope completes pending
     * launches through invokeOnCompletion, so waiters still get an answer.
     */
    override fun close() {
        slots.values.forEach { slot ->
            (slot as? Slot.Up)?.server?.let {
                it.session.close()
                it.process.destroy()
            }
        }
        slots.clear()
        scope.cancel()
    }

    private suspend fun launch(adapter: LanguageAdapter, project: Path, key: Pair<String, Path>, mine: Slot): ServerStart {
        val name = adapter.command.first()
        val executable = find(name)
            ?: return down(key, mine, "The ${adapter.title} language server ($name) is not installed.", adapter.packages.isNotEmpty())
        // The sync is recorded before the process starts, so a failed start is timed too.
        val sync = Sync(mine, if (launched.add(key)) "start" else "restart", now(), null)
        syncing[key] = sync
        val process = try {
            // Runs in the project folder. Only stdin and stdout carry the protocol; stderr is
            // discarded.
            ProcessBuilder(listOf(executable.toString()) + adapter.command.drop(1))
                .directory(project.toFile())
                .redirectError(ProcessBuilder.Redirect.DISCARD)
                .also { it.environment()["PATH"] = pathWith(executable) }
                .start()
        } catch (e: IOException) {
            ended(key, adapter, project, sync, "failed")
            return down(key, mine, "The ${adapter.title} language server could not be started: ${e.message}", false)
        }
        val session = try {
            LanguageServerSession.start(process.inputStream, process.outputStream, project, adapter.options)
        } catch (e: LanguageServerFailure) {
            process.destroyForcibly()
            ended(key, adapter, project, sync, "failed")
            return down(key, mine, "The ${adapter.title} language server failed to start: ${e.message}", false)
        }
        // A process that exits closes the session, which triggers watch's cleanup.
        process.onExit().thenRun { session.close() }
        val server = RunningServer(adapter, project, process, session)
        val up = Slot.Up(server)
        if (!slots.replace(key, mine, up)) {
            // Stopped or forgotten while it started.
            server.stopping = true
            end(server)
            ended(key, adapter, project, sync, "stopped")
            return ServerStart.Unavailable("The ${adapter.title} language server was stopped.")
        }
        // Watching begins before the change signal, so listeners already see the server as
        // Running.
        watch(key, adapter, project, server, mine, up)
        changed()
        return ServerStart.Running(server)
    }

    /**
     * Follows the server's readiness: the sync that started it ends once it is idle, and each
     * later busy spell is an "index" sync. When the connection closes the server is dropped.
     */
    private fun watch(key: Pair<String, Path>, adapter: LanguageAdapter, project: Path, server: RunningServer, mine: Slot, up: Slot) {
        val following = scope.launch {
            server.session.readiness.collect { readiness ->
                // A sync of a later launch for the same project is not this server's.
                val sync = syncing[key]
                when {
                    // With no open sync, a busy spell opens an "index" sync owned by this launch.
                    sync == null -> if (readiness.busy) syncing[key] = Sync(mine, "index", now(), readiness.task)
                    sync.by !== mine -> {}
                    // Keeps the last known task name when readiness reports none.
                    readiness.busy -> sync.task = readiness.task ?: sync.task
                    else -> ended(key, adapter, project, sync, "ready")
                }
                changed()
            }
        }
        scope.launch {
            server.session.closed.await()
            following.cancel()
            // The launch's open sync ends as "stopped" when end() marked the server, otherwise as
            // "failed".
            syncing[key]?.takeIf { it.by === mine }?.let { ended(key, adapter, project, it, if (server.stopping) "stopped" else "failed") }
            // Drops only its own Up slot.
            if (slots.remove(key, up)) changed()
        }
    }

    private fun ended(key: Pair<String, Path>, adapter: LanguageAdapter, project: Path, sync: Sync, outcome: String) {
        // The remove with a value lets only one caller end a given sync, so a ready signal and a
        // close cannot record it twice.
        if (!syncing.remove(key, sync)) return
        val timing = ServerSyncTiming(
            folder = opened.get() ?: project,
            project = project,
            adapterId = adapter.id,
            kind = sync.kind,
            startedAt = sync.startedAt,
            endedAt = now(),
            task = sync.task,
            outcome = outcome,
        )
        last[key] = timing
        // Recorded in the background with failures swallowed, so a failing store does not disturb
        // the host.
        scope.launch { runCatching { syncs.record(timing) } }
        changed()
    }

    private fun down(key: Pair<String, Path>, mine: Slot, reason: String, installable: Boolean): ServerStart {
        // Replaces only this launch's own slot, but the reason is returned either way.
        slots.replace(key, mine, Slot.Down(reason, installable))
        changed()
        return ServerStart.Unavailable(reason)
    }

    /** Shuts the server down in the background, and ends its process if it lingers. */
    private fun end(server: RunningServer) {
        // Set first so the close watcher records the sync as "stopped".
        server.stopping = true
        scope.launch {
            server.session.shutdown()
            // Waits up to 2 seconds after the shutdown request, then kills the process.
            if (!server.process.waitFor(STOP_WAIT_MS, TimeUnit.MILLISECONDS)) server.process.destroyForcibly()
        }
    }

    private fun bytesIn(folder: Path): Long = runCatching {
        // An unreadable file counts as 0, and a missing folder gives 0 through the outer
        // runCatching.
        Files.walk(folder).use { files -> files.filter(Files::isRegularFile).mapToLong { runCatching { Files.size(it) }.getOrDefault(0L) }.sum() }
    }.getOrDefault(0L)

    /**
     * A server installed into `installs` is preferred over one found on PATH.
     */
    private fun find(name: String): Path? =
        installs.resolve("bin").resolve(name).takeIf { Files.isRegularFile(it) && Files.isExecutable(it) } ?: finder.find(name)

    /** PATH for a child, led by the program's own folder and node's, so a `#!/usr/bin/env node` script runs. */
    private fun pathWith(program: Path): String =
        (listOfNotNull(program.parent, installs.resolve("bin"), finder.find("node")?.parent).map(Path::toString) + listOfNotNull(System.getenv("PATH")))
            .distinct().joinToString(File.pathSeparator)

    private fun now() = System.currentTimeMillis()

    private fun changed() {
        changing.tryEmit(Unit)
    }

    private companion object {
        /**
         * 30 minutes in milliseconds, compared against each server's lastUsed.
         */
        const val IDLE_MS = 30 * 60 * 1000L
        const val IDLE_CHECK_MS = 60 * 1000L
        const val STOP_WAIT_MS = 2000L
        const val INSTALL_CHECK_MS = 500L
    }
}
