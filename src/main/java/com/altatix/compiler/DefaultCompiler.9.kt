package com.altatix.compiler

import com.altatix.client.response.BuildMeasureResponse
import com.altatix.client.response.BuildMetricsResponse
import com.altatix.client.response.BuildTaskResponse
import com.altatix.client.response.RunResponse
import com.altatix.compiler.metrics.TaskSource
import com.altatix.compiler.store.MeasureStore
import java.nio.file.Path
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

internal class DefaultCompiler(
    /** Captured build measurements — see [MeasureStore]. */
    internal val measures: MeasureStore,
) : Compiler {
    private val lock = Mutex()

    override suspend fun metrics(root: Path, unit: String): BuildMetricsResponse {
        // The canonical path is the single key for both the folder state and the store, so
        // equivalent paths share one history.
        val folder = canonical(root)
        // The lock is held only to learn whether the unit is known to the folder;
        // the history reads run outside it.
        val known =
            lock.withLock {
                val open = folder(folder)
                open.units.any { it.id == unit } || open.records.containsKey(unit)
            }
        return runInterruptible(Dispatchers.IO) {
            val builds = measures.history(folder.toString(), unit)
            // Fails only when the folder neither knows the unit nor keeps any builds for it, so a
            // unit dropped from the folder still shows its kept history.
            if (!known && builds.isEmpty()) {
                throw CompilerException(
                    404,
                    "That project is not in the folder, so it has no builds to show.",
                )
            }
            // The first history entry is treated as the latest; with no builds, latest stays null
            // rather than failing.
            val latest = builds.firstOrNull()?.let { measures.get(folder.toString(), unit, it.id) }
            BuildMetricsResponse(folder.toString(), unit, builds, latest)
        }
    }

    override suspend fun measure(
        root: Path,
        unit: String,
        id: String,
    ): BuildMeasureResponse {
        val folder = canonical(root)
        // A null from the store means the measurement was not kept, reported as 404.
        return runInterruptible(Dispatchers.IO) { measures.get(folder.toString(), unit, id) }
            ?: throw CompilerException(404, "That build's measurements are no longer kept.")
    }

    override suspend fun task(
        root: Path,
        unit: String,
        name: String,
        file: String?,
    ): BuildTaskResponse {
        val folder = canonical(root)
        return runInterruptible(Dispatchers.IO) {
            BuildTaskResponse(
                unit,
                name,
                measures.task(folder.toString(), unit, name),
                TaskSource.locate(folder, unit, name, file),
            )
        }
    }

    /** One line that reads as a conclusion, not a missing field. */
    private fun failure(
        ended: RunResponse?,
        result: String,
        errors: Int,
    ): String? {
        val reason =
            when {
                ended == null -> "The build's run is no longer kept, so how it ended is not known."
                // The run's own error text wins over the generic message when present.
                ended.state == "launch_failed" -> ended.error ?: "The build could not start."
                // A failed result with no errors has no file to point at, so the message sends the
                // reader to the run's log instead.
                result == "failed" && errors == 0 ->
                    "The build failed (exit code ${ended.exitCode}) and named no file: its log " +
                        "in the Run panel says why."
                else -> null
            }
        return reason
    }
}
