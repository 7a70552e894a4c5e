/*
 * Exercises LanguageHost end to end against real language servers. Every test shares one host
 * built over a fresh temporary folder, which serves as the open folder, the finder's home and the
 * parent of the programs install folder, so a lookup sees only what a test installs there. Tests
 * drive start, stop, forget and install, then read results back through state, running and
 * lastSync, polling with until wherever the host finishes work later. The recorded list collects
 * each timing handed to the ServerSyncs callback, and close runs after each test so the host is
 * closed before its folder is deleted.
 */
package com.altatix.languagehost

import com.altatix.languagehost.install.ServerInstallException
import java.nio.file.Files
import java.nio.file.Path
import java.util.Collections
import kotlin.io.path.createTempDirectory
import kotlin.io.path.writeText
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertIs
import kotlin.test.assertNotSame
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

/** The host against a real pyright-langserver, and its install with the real npm. */
class LanguageHostTest {
    /**
     * toRealPath resolves symbolic links in the temporary path, so folders the host reports
     * compare equal to paths built from dir.
     */
    private val dir: Path = createTempDirectory("host").toRealPath()
    /**
     * The callback can append from another thread while a test polls the list, so the list is
     * synchronized.
     */
    private val recorded: MutableList<ServerSyncTiming> = Collections.synchronizedList(mutableListOf())
    /**
     * The host reads this through the lambda on each call, so reassigning it changes the open
     * folder without rebuilding the host.
     */
    private var open: Path? = dir
    private val host = LanguageHost(
        ServerSyncs { recorded += it },
        { open },
        finder = ExecutableFinder(path = null, home = dir, environment = emptyMap()),
        installs = dir.resolve("programs"),
    )
    /**
     * !! makes setup fail at once if the host has no python adapter.
     */
    private val python = host.adapter("python")!!

    @AfterTest
    fun close() {
        host.close()
        dir.toFile().deleteRecursively()
    }

    /**
     * Polls the condition every 50 ms and fails with a timeout after 60 seconds, for results the
     * host reaches asynchronously.
     */
    private suspend fun until(what: () -> Boolean) = withTimeout(60_000) { while (!what()) delay(50) }

    @Test
    fun `start, stop and start again, with each sync recorded`() = runBlocking {
        dir.resolve("a.py").writeText("x = 1\n")
        // start returns Running with the server, which state and running then report for the same
        // folder.
        val first = assertIs<ServerStart.Running>(host.start(python, dir)).server
        assertEquals(ServerState.Running(first), host.state(python, dir))
        assertEquals(first, host.running("python", dir))
        // lastSync is not yet set when start returns, so the test waits before reading its kind,
        // outcome and folder.
        until { host.lastSync("python", dir) != null }
        assertEquals(listOf("start", "ready", dir), host.lastSync("python", dir)!!.let { listOf(it.kind, it.outcome, it.folder) })
        until { recorded.isNotEmpty() }

        host.stop(first)
        assertEquals(ServerState.Stopped, host.state(python, dir))
        assertNull(host.running("python", dir))
        // Awaiting closed confirms the stopped server's session really ends, within 30 seconds.
        withTimeout(30_000) { first.session.closed.await() }

        // A second start in the same folder makes a new server, and its sync is recorded with kind
        // restart rather than start.
        val second = assertIs<ServerStart.Running>(host.start(python, dir)).server
        assertNotSame(first, second)
        until { recorded.any { it.kind == "restart" && it.outcome == "ready" } }
    }

    @Test
    fun `opening another folder stops the servers of the one before`() = runBlocking {
        val server = assertIs<ServerStart.Running>(host.start(python, dir)).server
        // Reassigning open is enough: the next host call sees the new folder and stops the servers
        // of the old one.
        open = createTempDirectory("other")
        assertEquals(open!!.toAbsolutePath(), host.folder())
        assertEquals(ServerState.Stopped, host.state(python, dir))
        withTimeout(30_000) { server.session.closed.await() }
    }

    @Test
    fun `a server that cannot start stays unavailable until forgotten`() = runBlocking {
        // The command cannot be found, but the adapter names an npm package, so the failure is
        // reported as installable.
        val missing = ServerAdapter("python", "Python", mapOf("py" to "python"), listOf("no-such-langserver"), emptyList(), packages = listOf("pyright"))
        val start = assertIs<ServerStart.Unavailable>(host.start(missing, dir))
        assertEquals(ServerState.Unavailable(start.reason, installable = true), host.state(missing, dir))
        // forget drops the remembered failure for the folder, after which state falls back to
        // Stopped.
        host.forget(dir)
        assertEquals(ServerState.Stopped, host.state(missing, dir))
    }

    @Test
    fun `install puts an npm-served server into the program's folders, and refuses a second install meanwhile`() = runBlocking {
        // The install runs in a child coroutine so the test can see the Installing state and try a
        // second install meanwhile.
        val installing = async { host.install(python) }
        until { host.state(python, dir) is ServerState.Installing }
        // 409, the HTTP conflict status, is what a second install fails with while the first still
        // runs.
        assertEquals(409, assertFailsWith<ServerInstallException> { host.install(python) }.status)
        // Starting during an install is refused rather than waiting for it.
        assertIs<ServerStart.Unavailable>(host.start(python, dir))
        withTimeout(300_000) { installing.await() }
        // The npm install places the server's executable under programs/bin, where the following
        // start then finds it.
        assertTrue(Files.isExecutable(dir.resolve("programs/bin/pyright-langserver")))
        assertIs<ServerStart.Running>(host.start(python, dir))
        Unit
    }

    @Test
    fun `adapters pick files by extension and serve the nearest project folder`() {
        Files.createDirectories(dir.resolve("app/src/main"))
        dir.resolve("settings.gradle.kts").writeText("")
        dir.resolve("app/build.gradle.kts").writeText("")
        dir.resolve("tool/pyproject.toml").also { Files.createDirectories(it.parent) }.writeText("")
        // adapterFor matches on the extension, with or without a leading slash; a name without an
        // extension, such as Makefile, matches no adapter.
        assertEquals("Kotlin", host.adapterFor("/app/src/main/A.kt")?.title)
        assertEquals("typescriptreact", host.adapterFor("web/App.tsx")?.languageOf("web/App.tsx"))
        assertNull(host.adapterFor("Makefile"))
        // A Gradle build's server runs for its settings folder, not for the module.
        assertEquals(dir, host.adapter("kotlin")!!.projectOf(dir, dir.resolve("app/src/main/A.kt")))
        assertEquals(dir.resolve("tool"), python.projectOf(dir, dir.resolve("tool/pkg/m.py")))
        // With no project file above it, a loose file is served for the workspace root itself.
        assertEquals(dir, python.projectOf(dir, dir.resolve("loose.py")))
    }
}
