/*
 * Drives the language servers of a folder's projects through DefaultProjectStructure and checks
 * the states a server passes through, its timed sync history, install refusals and the change
 * signals. Each test builds a StructureFolder, asks the structure to sync a project id such as
 * typescript:web, and then polls listings with the states helper until a condition holds, since
 * servers start and report asynchronously. DefaultLiveProblems is opened on the same LanguageHost
 * to give a running server work, and is closed before the folder is. Real processes run
 * throughout, so every wait is bounded by withTimeout.
 */
package com.altatix.compiler.structure

import com.altatix.client.request.LiveCheckRequest
import com.altatix.client.response.StructureServerResponse
import com.altatix.codewriter.CodeWriter
import com.altatix.compiler.CompilerException
import com.altatix.compiler.live.DefaultLiveProblems
import com.altatix.languagehost.LanguageAdapters
import com.altatix.languagehost.ServerAdapter
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNotNull
import kotlin.test.assertTrue
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

/** The projects' language servers through DefaultProjectStructure, with real servers. */
class ProjectServersTest {
    /**
     * A small TypeScript project under web/ whose index.ts assigns a string to a number; it is
     * merged with other samples so the folder holds more than one project.
     */
    private val web = mapOf(
        "web/package.json" to """{"name": "web", "version": "1.0.0"}""",
        "web/tsconfig.json" to """{"compilerOptions": {"strict": true}}""",
        "web/index.ts" to "const x: number = 'a'",
    )

    /**
     * Picks the real adapters whose id is among the given ids; an id with no adapter simply adds
     * nothing.
     */
    private fun adapters(vararg ids: String) = LanguageAdapters.all.filter { it.id in ids }

    /**
     * Re-lists the folder on each call; single() fails the test if the project has no server or
     * more than one.
     */
    private suspend fun StructureFolder.server(id: String): StructureServerResponse = project(id).servers.single()

    /** Polls the project's server until [done], and hands back every state seen on the way. */
    private suspend fun StructureFolder.states(id: String, done: (StructureServerResponse) -> Boolean): List<StructureServerResponse> =
        withTimeout(120_000) {
            // The first reading is kept even if it already satisfies done, so the list is never
            // empty and last() always has a value.
            val seen = mutableListOf(server(id))
            // Polls every 20 ms, and a reading equal to the previous one is dropped, so the list
            // holds only transitions, e.g. stopped, starting, ready rather than one entry per
            // poll.
            while (!done(seen.last())) {
                delay(20)
                server(id).takeIf { it != seen.last() }?.let(seen::add)
            }
            seen
        }

    /**
     * Two projects share the folder, typescript:web from the real adapter and python:py from the
     * hand-made one, and both are listed as stopped before any sync.
     */
    @Test
    fun `list shows each server stopped, starting, working with its task, ready or unavailable`() = runBlocking {
        // A Python server whose program is missing, but which npm serves.
        val missing = ServerAdapter("python", "Python", mapOf("py" to "python"), listOf("no-such-langserver"), listOf(listOf("pyproject.toml")), packages = listOf("pyright"))
        // The Python sample is moved under py/ so its pyproject.toml gives a separate project,
        // python:py, next to typescript:web.
        StructureFolder(web + Samples.python.mapKeys { "py/${it.key}" }, adapters("typescript") + missing).use { folder ->
            assertEquals(listOf("stopped", "stopped"), folder.list().projects.map { it.servers.single().state })
            // Sync is asked by project id, here for the TypeScript project only.
            folder.structure.sync(folder.root, folder.files(), "typescript:web")
            // Ready shows a moment before its sync is recorded.
            val started = folder.states("typescript:web") { it.state == "ready" && it.lastSyncMillis != null }
            // The recorded transitions must include a starting reading that already carries
            // syncingSince.
            assertTrue(started.any { it.state == "starting" && it.syncingSince != null }, "$started")

            // The CodeWriter resolves folders through servers::folder, so the live check works
            // through the same host that runs the web server.
            val live = DefaultLiveProblems(folder.servers, CodeWriter(folder.servers::folder))
            // Asking for live problems in web/index.ts is what gives the ready server something to
            // do.
            live.check(LiveCheckRequest("web/index.ts", null, 1))
            // A short busy spell may end between two looks; then its recorded sync names the task.
            val webFolder = folder.root.resolve("web")
            // Stops on a working reading or once lastSync for the web folder records an index run,
            // whichever is seen first; last() is the reading that ended the wait.
            val busy = folder.states("typescript:web") { it.state == "working" || folder.servers.lastSync("typescript", webFolder)?.kind == "index" }.last()
            // Either way the same task text must show: from the live detail when the working state
            // was caught, otherwise from the recorded sync's task.
            assertEquals("Initializing JS/TS language features…", if (busy.state == "working") busy.detail else folder.servers.lastSync("typescript", webFolder)?.task)
            live.close()

            folder.structure.sync(folder.root, folder.files(), "python:py")
            // The adapter's command no-such-langserver cannot be started, so the server must
            // settle in unavailable.
            val unavailable = folder.states("python:py") { it.state == "unavailable" }.last()
            assertEquals("The Python language server (no-such-langserver) is not installed.", unavailable.problem)
            // The adapter was given an npm package to install from, which is what makes the server
            // installable here.
            assertTrue(unavailable.installable)
        }
    }

    @Test
    fun `sync restarts the project's servers and serverSyncs shows each timed sync`() = runBlocking {
        // Syncs the same Python project twice: the first starts its server, the second must
        // replace it.
        StructureFolder(Samples.python, adapters("python")).use { folder ->
            folder.structure.sync(folder.root, folder.files(), "python:.")
            folder.states("python:.") { it.state == "ready" && it.lastSyncMillis != null }
            // Keeps the session started by the first sync so the test can wait for that one to
            // close.
            val first = assertNotNull(folder.servers.running("python", folder.root))
            folder.structure.sync(folder.root, folder.files(), "python:.")
            withTimeout(120_000) {
                // Waiting for the old session to close first means the run count below is not read
                // before the restart has happened.
                first.session.closed.await()
                // Polls every 50 ms until the one project's history holds two runs.
                while (folder.structure.serverSyncs(folder.root, folder.files()).single().runs.size < 2) delay(50)
            }
            val runs = folder.structure.serverSyncs(folder.root, folder.files()).single().runs
            // Runs come newest first: the restart from the second sync, then the initial start,
            // both ending ready.
            assertEquals(listOf("restart" to "ready", "start" to "ready"), runs.map { it.kind to it.outcome })
            assertEquals("ready", folder.server("python:.").state)
        }
    }

    @Test
    fun `install refuses a language npm does not serve with the installer's status`() = runBlocking {
        // C/C++ has an adapter but no installer, and Cobol has no adapter at all; both are refused
        // with status 404.
        StructureFolder(Samples.make, adapters("cpp")).use { folder ->
            val refused = assertFailsWith<CompilerException> { folder.structure.install(folder.root, folder.files(), "C/C++", "make:.") }
            assertEquals(404 to "No installer is known for the C/C++ language server.", refused.status to refused.message)
            // The project id may be null; the unknown language alone leads to the 404.
            assertEquals(404, assertFailsWith<CompilerException> { folder.structure.install(folder.root, folder.files(), "Cobol", null) }.status)
        }
    }

    @Test
    fun `changes signal a build status and a language server changing`() = runBlocking {
        StructureFolder(Samples.make, adapters("cpp")).use { folder ->
            folder.list()
            // Unlimited capacity lets the collector send every change without suspending while the
            // test waits elsewhere.
            val signals = Channel<Unit>(Channel.UNLIMITED)
            val collecting = launch { folder.structure.changes().collect { signals.send(it) } }
            // The pause lets the launched collector subscribe before the build starts, so the
            // build's signal is not missed.
            delay(200)
            folder.compiler.build(folder.root, folder.files(), listOf("make:."))
            // Any one signal is enough here; it must arrive within 30 seconds of starting the
            // build.
            withTimeout(30_000) { signals.receive() }
            // Once the build has ended, only the server can signal.
            withTimeout(60_000) { while (folder.compiler.units(folder.root, folder.files()).units.single().state in setOf("waiting", "building")) delay(50) }
            delay(200)
            // After a further pause every queued signal is drained without suspending, so the next
            // receive can only see what follows.
            while (signals.tryReceive().isSuccess) Unit
            val live = DefaultLiveProblems(folder.servers, CodeWriter(folder.servers::folder))
            // A live check of hello.c makes the C server change state, which must send a new
            // signal.
            live.check(LiveCheckRequest("hello.c", null, 1))
            withTimeout(30_000) { signals.receive() }
            live.close()
            // Cancels the collection before the folder and its servers are closed.
            collecting.cancel()
        }
    }
}
