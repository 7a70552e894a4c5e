package com.altatix.compiler

import com.altatix.client.request.RunConfigurationRequest
import com.altatix.client.response.BuildFoundResponse
import com.altatix.client.response.ProblemResponse
import com.altatix.compiler.metrics.BuildMetering
import com.altatix.compiler.metrics.BuildSpan
import com.altatix.compiler.metrics.CommandWords
import com.altatix.compiler.store.StoredProblem
import com.altatix.diagnostic.Diagnostic
import com.altatix.diagnostic.LineFeed
import com.altatix.projectmodel.ProjectFiles
import com.altatix.runner.Runner
import java.nio.file.Path
import java.util.ArrayList
import java.util.HashMap
import java.util.LinkedHashMap
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

class DefaultCompiler(
    private val runner: Runner,
    private val tools: BuildTools,
    private val now: () -> Long,
    private val toolchains: suspend (Path, String) -> Map<String, String>,
) : Compiler {

    private val lock = Mutex()
    private val folders = LinkedHashMap<Path, Folder>()

    // Starts the unit's build run, streams its problems while it runs and records how it ended.
    private suspend fun perform(
        root: Path,
        unit: BuildUnit,
        check: BuildCheck,
        key: String,
        metering: BuildMetering,
    ) {
        val definition = RunConfigurationRequest(
            "Build ${unit.name}",
            check.launch,
            ProjectFiles.cwd(unit.dir),
            check.env + toolchains(root, unit.id),
            icon = tools.tool(unit.tool)?.icon,
        )
        val run = try {
            runner.startUnsaved(root, key, definition)
        } catch (e: CancellationException) {
            // Rethrow cancellation so the generic catch below cannot swallow it and leave the
            // coroutine running.
            throw e
        } catch (e: Exception) {
            // The run never started: record it as a failed build straight away.
            val at = now()
            keep(
                root,
                metering,
                UUID.randomUUID().toString(),
                BuildSpan(at, at),
                "failed",
                CommandWords.of(definition.launch) ?: emptyList(),
            )
            update(root, unit.id, change = { it.copy(state = "failed", endedAt = at, error = e.message) })
            return
        }

        val label = tools.tool(unit.tool)?.label ?: unit.tool
        val shape = { problem: StoredProblem ->
            ProblemResponse(problem.path, problem.line, problem.column, problem.severity, problem.message, label, unit.id)
        }
        try {
            update(root, unit.id, BuildFoundResponse(root.toString(), unit.id, run.id)) {
                it.copy(run = run.id, state = "running", launch = check.launch)
            }
            val soFar = FoundSoFar(root, unit, shape, now) { problems ->
                said(root, unit.id, run.id, problems)
            }
            val diagnostics = ArrayList<Diagnostic>()
            // An exception while reading output is dropped, so the run's outcome and whatever
            // diagnostics were collected are still recorded below.
            try {
                coroutineScope {
                    // One LineFeed per stream name, so partial lines from different streams are
                    // never joined into one.
                    val streams = HashMap<String, LineFeed>()
                    runner.follow(run.id).collect { chunk ->
                        val feed = streams.getOrPut(chunk.stream) { LineFeed(check.matchers) }
                        val found = feed.push(chunk.text)
                        metering.output(chunk.text.length)
                        diagnostics.addAll(found)
                        soFar.add(found, this)
                    }
                    // Flush what the streams still hold once the output ends.
                    val before = diagnostics.size
                    streams.values.forEach { diagnostics.addAll(it.end()) }
                    // Pass on only what the flush added, since earlier diagnostics already went to
                    // soFar. The subList is a view of the growing list, so it is copied.
                    soFar.add(diagnostics.subList(before, diagnostics.size).toList(), this)
                    soFar.end()
                }
            } catch (e: CancellationException) {
                // Same as above: cancellation must propagate.
                throw e
            } catch (e: Exception) {
            }

            // Suspends until the runs flow reports this run in a state other than "running".
            val ended = runner.runs
                .first { runs -> runs.any { it.id == run.id && it.state != "running" } }
                .firstOrNull { it.id == run.id }
            // File access blocks, so it runs on the IO dispatcher and can be interrupted on
            // cancellation.
            val problems = runInterruptible(Dispatchers.IO) { Placement.place(root, unit, diagnostics) }
            val hashes = runInterruptible(Dispatchers.IO) {
                problems.map { it.path }.distinct().mapNotNull { path ->
                    Placement.hash(root.resolve(path))?.let { path to it }
                }.toMap()
            }
            val errors = problems.count { it.severity == "error" }
            // "stopped" wins over everything else. A "failed" run whose exit code is in
            // check.passing counts like "exited". For example, exit code 1 with passing containing
            // 1 and no errors gives "passed". Warnings never fail a build.
            val result = when {
                ended?.state == "stopped" -> "stopped"
                (ended?.state == "exited" || (ended?.state == "failed" && ended.exitCode in check.passing)) &&
                    errors == 0 -> "passed"
                else -> "failed"
            }
            keep(
                root,
                metering,
                run.id,
                BuildSpan(run.startedAt, ended?.endedAt ?: now()),
                result,
                run.command,
            )
            update(root, unit.id, BuildFoundResponse(root.toString(), unit.id, run.id, problems.map(shape), false)) {
                it.copy(
                    state = result,
                    errors = errors,
                    exitCode = ended?.exitCode,
                    endedAt = ended?.endedAt ?: now(),
                    tool = unit.tool,
                    problems = problems,
                    hashes = hashes,
                )
            }
        } finally {
            // NonCancellable lets the lock and cleanup still run when this coroutine was
            // cancelled.
            withContext(NonCancellable) {
                lock.withLock {
                    folders[root]?.let { quiet(it, unit.id, run.id) }
                }
            }
        }
    }

}
