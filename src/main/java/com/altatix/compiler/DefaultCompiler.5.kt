package com.altatix.compiler

import com.altatix.client.response.CompilerStatusResponse
import com.altatix.runner.Runner
import java.nio.file.Path
import java.util.HashMap
import kotlinx.coroutines.Job
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class DefaultCompiler(
    private val runner: Runner,
    private val now: () -> Long,
) : Compiler {

    private val lock = Mutex()
    /**
     * Jobs are keyed by folder and unit, and this method touches them only while holding the lock.
     */
    private val jobs = HashMap<String, Job>()

    // Cancels the unit's job, marks an active record as stopped and returns the folder status.
    override suspend fun stop(root: Path, unit: String): CompilerStatusResponse {
        val path = canonical(root)
        var runId: String? = null
        lock.withLock {
            val folder = folder(path)
            val buildUnit = folder.units.firstOrNull { it.id == unit }
                ?: throw CompilerException(404, "That project is no longer in the folder.")
            jobs.remove(key(path, buildUnit))?.cancel()

            val record = folder.records[unit]
            // A record that has already finished keeps its state; stopping it still cancels any
            // job and republishes.
            if (record != null && record.state in ACTIVE) {
                folder.records[unit] = record.copy(
                    state = "stopped",
                    finishedAt = now(),
                    revision = next(),
                )
            }
            quiet(folder, unit)
            publish()

            // Only a building or installing record has a run to stop.
            runId = record
                ?.takeIf { it.state == "building" || it.state == "installing" }
                ?.runId
        }

        // The runner is stopped outside the lock; failures are ignored.
        runId?.let { runCatching { runner.stop(it) } }
        // The lock is taken again so the returned status includes any change made while the runner
        // was being stopped.
        return lock.withLock { status(folder(path)) }
    }
}
