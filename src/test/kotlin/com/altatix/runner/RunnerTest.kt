/*
 * Drives Runner with real processes: startUnsaved returns a RunResponse at once, runs is a flow of
 * run lists in which a run gains endedAt when it finishes, and follow pages a run's output from
 * its start until it ends. The tests check each end state, stopping a process tree, the
 * instrument's probe hooks, the limits on running and kept runs, and reading saved configurations.
 * The helpers wait at most 20 seconds on either flow.
 */
package com.altatix.runner

import com.altatix.client.request.RunConfigurationRequest
import com.altatix.client.request.RunLaunch
import com.altatix.client.response.RunOutputEvent
import com.altatix.client.response.RunResponse
import com.altatix.runner.instrument.RunInstrument
import com.altatix.runner.instrument.RunProbe
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.createDirectories
import kotlin.io.path.readText
import kotlin.io.path.writeText
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.io.TempDir

class RunnerTest {
    @TempDir
    lateinit var root: Path

    /**
     * The first word is the executable and the rest are its arguments; cwd is relative to the root
     * passed to startUnsaved.
     */
    private fun exec(vararg words: String, cwd: String = ".", env: Map<String, String> = emptyMap()) =
        RunConfigurationRequest("test", RunLaunch(executable = words.first(), args = words.drop(1)), cwd, env)

    /**
     * Runs as /bin/sh -c with the whole command as one argument, as the failing test's command
     * shows.
     */
    private fun shell(command: String) = RunConfigurationRequest("test", RunLaunch("shell", "/bin/sh", command = command), ".")

    /**
     * Waits for the first runs list in which this run has an endedAt, then takes the run out of
     * that same list.
     */
    private suspend fun Runner.ended(run: RunResponse): RunResponse =
        withTimeout(20_000) { runs.first { list -> list.any { it.id == run.id && it.endedAt != null } } }.first { it.id == run.id }

    /**
     * follow completes once the run has ended, so toList gathers every page; a stream may come
     * split over several events.
     */
    private suspend fun Runner.output(run: RunResponse): List<RunOutputEvent> =
        withTimeout(20_000) { follow(run.id).toList() }.flatMap { it.events }

    private fun List<RunOutputEvent>.text(stream: String) = filter { it.stream == stream }.joinToString("") { it.text }

    @Test
    fun `an exec run goes in its folder with its environment, and follow replays it after it ended`() = runBlocking<Unit> {
        root.resolve("sub").createDirectories()
        val runner = Runner()
        val run = runner.startUnsaved(
            root, "k", exec("sh", "-c", "pwd; echo \"\$GREETING \$HOME\"; echo oops >&2", cwd = "sub", env = mapOf("GREETING" to "hi")),
        )
        // The response comes back before the process ends: running, with no endedAt.
        assertEquals("running", run.state)
        assertEquals(listOf("sh", "-c"), run.command.take(2))
        assertNull(run.endedAt)

        val ended = runner.ended(run)
        assertEquals("exited", ended.state)
        assertEquals(0, ended.exitCode)
        assertTrue(ended.endedAt!! >= ended.startedAt)
        // Replayed from the start although the run has ended; the inherited HOME is still there.
        val output = runner.output(run)
        // pwd prints the real path, so the expected folder goes through toRealPath. GREETING is
        // added to the inherited environment rather than replacing it, which keeps HOME.
        assertEquals("${root.resolve("sub").toRealPath()}\nhi ${System.getenv("HOME")}\n", output.text("stdout"))
        assertEquals("oops\n", output.text("stderr"))
    }

    @Test
    fun `a shell run with a non-zero exit has failed, and a program that cannot start has launch_failed`() = runBlocking<Unit> {
        val runner = Runner()
        // Exit code 3 from the shell makes the run failed with that code, and its output is still
        // complete.
        val failing = runner.startUnsaved(root, "k", shell("echo one && exit 3"))
        assertEquals(listOf("/bin/sh", "-c", "echo one && exit 3"), failing.command)
        assertEquals("one\n", runner.output(failing).text("stdout"))
        val failed = runner.ended(failing)
        assertEquals("failed", failed.state)
        assertEquals(3, failed.exitCode)

        // A program that cannot be found ends before startUnsaved returns: launch_failed, endedAt
        // set, no exit code, and an error naming the program.
        val missing = runner.startUnsaved(root, "k", exec("no-such-program-here"))
        assertEquals("launch_failed", missing.state)
        assertNotNull(missing.endedAt)
        assertNull(missing.exitCode)
        assertTrue("no-such-program-here" in missing.error!!, missing.error)
        // The reason is the run's log, and following it ends at once.
        assertTrue("no-such-program-here" in runner.output(missing).text("stderr"))
        // So is a folder that is not there.
        val nowhere = runner.startUnsaved(root, "k", exec("true", cwd = "absent"))
        assertEquals("launch_failed", nowhere.state)
        assertTrue("absent" in nowhere.error!!, nowhere.error)
    }

    @Test
    fun `stop ends a running process and the processes it started`() = runBlocking<Unit> {
        val runner = Runner()
        // The shell backgrounds a sleep, writes its pid to child.pid in the root and waits on it,
        // so the sleep is a second process in the run's tree.
        val run = runner.startUnsaved(root, "k", shell("sleep 300 & echo \$! > child.pid; echo started; wait"))
        // Live output arrives while the run goes.
        withTimeout(20_000) { runner.follow(run.id).first { page -> page.events.any { "started" in it.text } } }
        val child = root.resolve("child.pid").readText().trim()
        // This machine's first process may leave a killed orphan unreaped: a zombie has ended too.
        fun alive() = runCatching { Path.of("/proc/$child/stat").readText().substringAfterLast(") ")[0] != 'Z' }.getOrDefault(false)
        assertTrue(alive())

        runner.stop(run.id)
        val ended = runner.ended(run)
        assertEquals("stopped", ended.state)
        assertFalse(alive(), "the child still runs")
        // A run that has ended cannot be stopped again.
        assertFailsWith<NoSuchElementException> { runner.stop(run.id) }
    }

    @Test
    fun `the instrument's probe gets the launch it rewrote, every output chunk and the ended run`() = runBlocking<Unit> {
        val seen = StringBuilder()
        val ended = ArrayList<RunResponse>()
        val keys = ArrayList<String?>()
        val runner = Runner()
        // The probe is asked once per start, given the root, the key and the definition. The
        // definition it returns is what gets launched, here with MEASURED added to the
        // environment.
        runner.instrument = object : RunInstrument {
            override fun probe(root: Path, key: String?, definition: RunConfigurationRequest): RunProbe {
                keys += key
                return object : RunProbe {
                    override val definition = definition.copy(env = definition.env + ("MEASURED" to "yes"))
                    override fun output(stream: String, text: String) { seen.append("$stream:$text") }
                    override fun ended(run: RunResponse) { ended += run }
                }
            }
        }
        val run = runner.startUnsaved(root, "run:tests", shell("echo measured=\$MEASURED"))
        val last = runner.ended(run)
        assertEquals(listOf<String?>("run:tests"), keys)
        assertEquals("stdout:measured=yes\n", seen.toString())
        // The probe hears of the end before the runs list shows it.
        assertEquals(listOf(last), ended)

        val failed = runner.startUnsaved(root, "run:missing", exec("no-such-program-here"))
        // A launch that fails also reaches the probe's ended, with the same RunResponse that
        // startUnsaved returned.
        assertEquals(listOf("exited", "launch_failed"), ended.map { it.state })
        assertEquals(failed, ended.last())
    }

    @Test
    fun `a start beyond the limit is refused, and only the newest ended runs are kept`() = runBlocking<Unit> {
        // At most one run may be running at a time, and only one ended run is kept.
        val runner = Runner(limit = 1, kept = 1)
        val long = runner.startUnsaved(root, "a", shell("sleep 30"))
        // The second start comes while a is still sleeping, so it is refused.
        assertFailsWith<IllegalStateException> { runner.startUnsaved(root, "b", shell("true")) }
        runner.stop(long.id)
        val next = runner.startUnsaved(root, "c", shell("true"))
        runner.ended(next)
        // Run a, ended by the stop, is dropped so that only c is kept, and following it then fails
        // as it would for an unknown id.
        assertEquals(listOf(next.id), runner.runs.value.map { it.id })
        assertFailsWith<NoSuchElementException> { runner.follow(long.id) }
    }

    @Test
    fun `configurations are the folder's saved runs, none without the file`() = runBlocking<Unit> {
        val runner = Runner()
        // Without the SAVED file the list is empty rather than an error.
        assertEquals(emptyList(), runner.configurations(root))
        Files.createDirectories(root.resolve(Runner.SAVED).parent)
        root.resolve(Runner.SAVED).writeText(
            """[{"id": "serve", "updatedAt": 5, "definition": {"name": "Serve", "cwd": "web",
               "launch": {"mode": "exec", "executable": "npm", "args": ["run", "dev"]}}}]""",
        )
        val saved = runner.configurations(root).single()
        assertEquals("serve", saved.id)
        assertEquals(5L, saved.updatedAt)
        // Fields the JSON leaves out, such as env, take the request's defaults, and launch mode
        // exec equals a RunLaunch given only executable and args.
        assertEquals(RunConfigurationRequest("Serve", RunLaunch(executable = "npm", args = listOf("run", "dev")), "web"), saved.definition)
    }
}
