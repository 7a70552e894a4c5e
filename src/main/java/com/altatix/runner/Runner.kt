package com.altatix.runner

import com.altatix.client.Json
import com.altatix.client.request.RunConfigurationRequest
import com.altatix.client.request.RunLaunch
import com.altatix.client.response.RunConfigurationResponse
import com.altatix.client.response.RunOutputEvent
import com.altatix.client.response.RunOutputResponse
import com.altatix.client.response.RunResponse
import com.altatix.process.ProgramFolders
import com.altatix.runner.instrument.RunInstrument
import com.altatix.runner.instrument.RunProbe
import java.io.IOException
import java.io.InputStream
import java.nio.charset.StandardCharsets
import java.nio.file.Files
import java.nio.file.Path
import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.runInterruptible
import tools.jackson.module.kotlin.readValue

/**
 * Runs run configurations as processes of this machine and keeps what they print.
 *
 * Every run shows in [runs] from its start, with its state: `running`, then `exited` (exit code 0),
 * `failed` (any other exit code), `stopped` (ended by [stop]) or `launch_failed` (the program could
 * not start; [RunResponse.error] says why). At most [limit] runs go at once. Ended runs are kept,
 * with their output, until [kept] newer ones have ended.
 *
 * A folder's saved run configurations are read from [SAVED] in the folder.
 */
class Runner(
    private val limit: Int = 16,
    private val kept: Int = 100,
) {
    /** Measures the runs started after it is set (the compiler's `runs`); null measures none. */
    @Volatile
    var instrument: RunInstrument? = null

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val state = MutableStateFlow<List<RunResponse>>(emptyList())
    val runs: StateFlow<List<RunResponse>> = state.asStateFlow()

    /** The output of each run in [runs] and the process of each running one; guarded by [lock]. */
    private val lock = Any()
    private val outputs = HashMap<String, Output>()
    private val processes = HashMap<String, Live>()

    /**
     * Starts [definition] in folder [root] as the unsaved run [key] and returns it as it starts.
     * A program that cannot start gives a run in state `launch_failed`. Throws when [limit] runs are
     * already going.
     */
    suspend fun startUnsaved(root: Path, key: String, definition: RunConfigurationRequest): RunResponse {
        val probe = try {
            instrument?.probe(root, key, definition)
        } catch (error: Exception) {
            System.err.println("Runner: could not measure $key. ${error::class.simpleName}: ${error.message}")
            null
        }
        val launched = probe?.definition ?: definition
        val words = words(launched.launch)
        val id = UUID.randomUUID().toString()
        val output = Output(probe)
        val run = RunResponse(id, "running", now(), command = words)
        synchronized(lock) {
            if (processes.size >= limit) {
                throw IllegalStateException("$limit runs are going already; stop one and try again.")
            }
            outputs[id] = output
            processes[id] = Live(probe)
            state.value = state.value + run
        }
        val process = try {
            runInterruptible(Dispatchers.IO) { spawn(root, launched, words) }
        } catch (error: Exception) {
            val message = error.message ?: error.toString()
            output.add("stderr", message + "\n")
            return end(id) { it.copy(state = "launch_failed", endedAt = now(), error = message) }
        }
        val stopping = synchronized(lock) {
            processes[id]?.process = process
            processes[id]?.stopping == true
        }
        if (stopping) runInterruptible(Dispatchers.IO) { kill(process) }
        val pumps = listOf(pump(process.inputStream, "stdout", output), pump(process.errorStream, "stderr", output))
        scope.launch {
            val code = runInterruptible { process.waitFor() }
            // What the process printed is read to its end; a child that keeps the pipes open past
            // the end is not waited for long.
            pumps.forEach { it.join(GRACE_MS) }
            val stopped = synchronized(lock) { processes[id]?.stopping == true }
            end(id) { run ->
                run.copy(
                    state = if (stopped) "stopped" else if (code == 0) "exited" else "failed",
                    endedAt = now(),
                    exitCode = code,
                )
            }
        }
        return run
    }

    /** The output of run [runId] from its start, page by page as it comes; completes once the run has ended. */
    fun follow(runId: String): Flow<RunOutputResponse> {
        val output = synchronized(lock) { outputs[runId] } ?: throw NoSuchElementException("No run $runId is kept.")
        return flow {
            var sent = 0
            while (true) {
                val seen = output.version.value
                val (page, done) = output.since(sent)
                if (page.isNotEmpty()) {
                    emit(RunOutputResponse(page))
                    sent += page.size
                }
                if (done) break
                output.version.first { it != seen }
            }
        }
    }

    /** Ends run [runId] with the processes it started: asked first, forced after a grace period. */
    suspend fun stop(runId: String) {
        val live = synchronized(lock) {
            processes[runId]?.also { it.stopping = true }
        } ?: throw NoSuchElementException("Run $runId is not running.")
        // A run still starting is ended as soon as its process is there.
        live.process?.let { process -> runInterruptible(Dispatchers.IO) { kill(process) } }
        runs.first { list -> list.none { it.id == runId && it.endedAt == null } }
    }

    /** The run configurations saved for folder [root]: the JSON list in its [SAVED] file, or none. */
    suspend fun configurations(root: Path): List<RunConfigurationResponse> = runInterruptible(Dispatchers.IO) {
        val file = root.resolve(SAVED)
        if (!Files.isRegularFile(file)) emptyList() else Json.mapper.readValue<List<RunConfigurationResponse>>(Files.readString(file))
    }

    /** Closes the run's output, sets its final state, tells its probe, then publishes it. */
    private fun end(id: String, change: (RunResponse) -> RunResponse): RunResponse {
        val (live, output) = synchronized(lock) { processes.remove(id) to outputs[id] }
        output?.close()
        val ended = change(synchronized(lock) { state.value.first { it.id == id } })
        live?.probe?.let { probe ->
            try {
                probe.ended(ended)
            } catch (error: Exception) {
                System.err.println("Runner: the measure of run $id failed. ${error::class.simpleName}: ${error.message}")
            }
        }
        synchronized(lock) {
            val list = state.value.map { if (it.id == id) ended else it }
            // Only the newest [kept] ended runs stay, with their output.
            val gone = list.filter { it.endedAt != null }.dropLast(kept).map { it.id }.toSet()
            gone.forEach(outputs::remove)
            state.value = list.filter { it.id !in gone }
        }
        return ended
    }

    /** Starts the process: in the definition's folder under [root], with its environment over this one's. */
    private fun spawn(root: Path, definition: RunConfigurationRequest, words: List<String>): Process {
        if (words.isEmpty()) throw IllegalArgumentException("This run has nothing to start (${definition.launch.mode}).")
        val dir = root.resolve(definition.cwd).normalize()
        if (!Files.isDirectory(dir)) throw IOException("Cannot run in ${definition.cwd}: no such folder.")
        val builder = ProcessBuilder().directory(dir.toFile())
        builder.environment().putAll(definition.env)
        builder.command(listOf(program(words.first(), builder.environment())) + words.drop(1))
        return builder.start()
    }

    /**
     * A bare program name found on the run's own PATH, then in the usual install folders; the name
     * as given when neither holds it.
     */
    private fun program(name: String, environment: Map<String, String>): String {
        if ('/' in name) return name
        return ProgramFolders.find(listOf(name), environment["PATH"], Path.of(System.getProperty("user.home")), environment)?.toString() ?: name
    }

    /** Asks [process] and every process under it to end, and forces those still there after [GRACE_MS]. */
    private fun kill(process: Process) {
        val family = process.toHandle().descendants().toList() + process.toHandle()
        family.forEach { it.destroy() }
        // The whole family gets the grace, not only the run's own process.
        val deadline = System.currentTimeMillis() + GRACE_MS
        family.forEach { member ->
            runCatching { member.onExit().get(maxOf(1, deadline - System.currentTimeMillis()), TimeUnit.MILLISECONDS) }
        }
        family.filter { it.isAlive }.forEach { it.destroyForcibly() }
    }

    /** Reads [stream] into [output] on a thread of its own until it ends. */
    private fun pump(stream: InputStream, name: String, output: Output): Thread =
        Thread {
            val reader = stream.reader(StandardCharsets.UTF_8)
            val buffer = CharArray(8192)
            try {
                while (true) {
                    val read = reader.read(buffer)
                    if (read < 0) break
                    output.add(name, String(buffer, 0, read))
                }
            } catch (_: Exception) {
                // The stream closed under the reader; what came before is kept.
            }
        }.apply {
            isDaemon = true
            this.name = "run-$name"
            start()
        }

    /** The words a launch runs: exec's program and arguments, or the shell with `-c` and the line. */
    private fun words(launch: RunLaunch): List<String> = when (launch.mode) {
        "exec" -> listOfNotNull(launch.executable?.takeIf { it.isNotBlank() }).flatMap { listOf(it) + launch.args }
        "shell" -> launch.command?.let { listOf(launch.executable ?: "/bin/sh", "-c", it) + launch.args }.orEmpty()
        else -> emptyList()
    }

    private fun now() = System.currentTimeMillis()

    private class Live(val probe: RunProbe?) {
        @Volatile var process: Process? = null
        @Volatile var stopping = false
    }

    /** One run's output events, in the order they came, and whether more can come. */
    private class Output(private val probe: RunProbe?) {
        private val events = ArrayList<RunOutputEvent>()
        private var done = false
        val version = MutableStateFlow(0L)

        fun add(stream: String, text: String) {
            synchronized(this) {
                if (done) return
                events += RunOutputEvent(stream, text)
                // The probe reads its streams under the same monitor, so it never sees two chunks at once.
                try {
                    probe?.output(stream, text)
                } catch (error: Exception) {
                    System.err.println("Runner: a run's measure could not read its output. ${error::class.simpleName}: ${error.message}")
                }
            }
            version.update { it + 1 }
        }

        fun since(from: Int): Pair<List<RunOutputEvent>, Boolean> = synchronized(this) {
            events.subList(from, events.size).toList() to done
        }

        fun close() {
            synchronized(this) { done = true }
            version.update { it + 1 }
        }
    }

    companion object {
        /** Where a folder keeps its saved run configurations. */
        const val SAVED = ".altatix/runs.json"
        private const val GRACE_MS = 3_000L
    }
}
