package com.altatix.compiler

import com.altatix.client.response.ProblemResponse
import com.altatix.client.response.ProblemsResponse
import com.altatix.compiler.metrics.BuildMeter
import com.altatix.compiler.metrics.BuildMetering
import com.altatix.compiler.store.StoredProblem
import com.altatix.projectmodel.ProjectFiles
import java.nio.file.Path
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

public class DefaultCompiler : Compiler {

    // Root directory for the build meter records, one subdirectory per build key
    private val meterRoot: Path = Path.of(System.getProperty("java.io.tmpdir", "."))
        .resolve("build-metrics-folders")

    // Guards the folder state
    private val lock = Mutex()

    override suspend fun problems(root: Path): ProblemsResponse {
        val canonical = canonical(root)
        // Both maps are copied while the lock is held, so the blocking loads below run without
        // holding the mutex.
        val (units, records) = lock.withLock {
            val folder = folder(canonical)
            folder.units.associateBy { it.id } to folder.records.toMap()
        }
        // Cancellation interrupts the blocking loads.
        return runInterruptible(Dispatchers.IO) {
            val responses = records.mapNotNull { (identity, tool) ->
                val unit = units[tool.unit] ?: return@mapNotNull null
                ProblemsResponse(
                    problems = load(canonical, unit).map { response(unit.id, tool.tool, it, stale = false) },
                    stale = records.keys.filterNot(identity::matches),
                )
            }
            ProblemsResponse(
                problems = responses.flatMap { it.problems },
                stale = responses.flatMap { it.stale },
            )
        }
    }

    private fun response(unit: String, tool: String, problem: StoredProblem, stale: Boolean): ProblemResponse =
        ProblemResponse(
            unit = unit,
            path = problem.path,
            line = problem.line,
            column = problem.column,
            endLine = problem.endLine,
            endColumn = problem.endColumn,
            severity = problem.severity,
            message = problem.message,
            code = problem.code,
            tool = tool,
            stale = stale,
        )

    // Resolve the meter; a tool that fails to provide one leaves its builds with wall time only
    private fun meter(tool: BuildTool, unit: BuildUnit, project: ProjectFiles): BuildMeter? =
        try {
            tool.meter(unit, project)
        } catch (e: Exception) {
            System.err.println(
                "Build metrics: no meter for ${unit.id}; its builds keep their wall time only. " +
                    "${e::class.simpleName}: ${e.message}",
            )
            // Only an Exception is caught; an Error still propagates.
            null
        }

    // Run the check instrumented by a BuildMetering session, which is closed also when the check fails
    private suspend fun execute(
        root: Path,
        unit: BuildUnit,
        check: BuildCheck,
        key: String,
        meter: BuildMeter?,
    ) {
        // The part after "build:" names the subdirectory, e.g. "build:app" gives meterRoot/app; a
        // key without that prefix is used whole.
        val metering = BuildMetering(unit, meter, meterRoot.resolve(key.substringAfter("build:")))
        try {
            perform(root, unit, runInterruptible(Dispatchers.IO) { metering.instrument(check) }, key, metering)
        } finally {
            // Runs after a failure or cancellation too.
            metering.close()
        }
    }
}
