package com.altatix.compiler

import com.altatix.client.request.RunConfigurationRequest
import com.altatix.client.response.BuildFoundResponse
import com.altatix.client.response.BuildMeasureResponse
import com.altatix.client.response.BuildMetricsResponse
import com.altatix.client.response.BuildSetupResponse
import com.altatix.client.response.BuildTaskResponse
import com.altatix.client.response.BuildUnitResponse
import com.altatix.client.response.CompilerStatusResponse
import com.altatix.client.response.ProblemResponse
import com.altatix.client.response.ProblemsResponse
import com.altatix.client.response.RunResponse
import com.altatix.compiler.metrics.BuildMeter
import com.altatix.compiler.metrics.BuildMetering
import com.altatix.compiler.metrics.BuildSpan
import com.altatix.compiler.metrics.CommandWords
import com.altatix.compiler.metrics.TaskSource
import com.altatix.compiler.metrics.run.RunMetrics
import com.altatix.compiler.store.BuildRecord
import com.altatix.compiler.store.BuildStore
import com.altatix.compiler.store.CompilerDatabase
import com.altatix.compiler.store.MeasureStore
import com.altatix.compiler.store.MemoryBuildStore
import com.altatix.compiler.store.MemoryMeasureStore
import com.altatix.compiler.store.SqliteBuildStore
import com.altatix.compiler.store.SqliteMeasureStore
import com.altatix.compiler.store.StoredProblem
import com.altatix.diagnostic.Diagnostic
import com.altatix.diagnostic.LineFeed
import com.altatix.projectmodel.ProjectFiles
import com.altatix.runner.Runner
import com.altatix.runner.instrument.RunInstrument
import com.altatix.sqlite.SqliteDatabase
import java.net.HttpURLConnection
import java.nio.charset.StandardCharsets
import java.nio.file.Files
import java.nio.file.Path
import java.util.ArrayList
import java.util.HashMap
import java.util.LinkedHashMap
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlin.math.max
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.sync.withPermit
import kotlinx.coroutines.withContext

/**
 * Owns the mutable build state. [lock] protects the in-memory records of every folder.
 *
 * [status] converts a folder into the UI payload.
 */
class DefaultCompiler(
    internal val runner: Runner,
    private val store: BuildStore = MemoryBuildStore(),
    private val tools: BuildTools = BuildTools.default(),
    internal val finder: ToolFinder = LocalToolFinder(),
    parallel: Int = 3,
    private val now: () -> Long = { System.currentTimeMillis() },
    dispatcher: CoroutineDispatcher = Dispatchers.Default,
    internal val measures: MeasureStore = MemoryMeasureStore(),
    // Root directory for the build meter records, one subdirectory per build key
    private val meterRoot: Path = Path.of(System.getProperty("java.io.tmpdir"), "wtfcode-build-meters"),
    private val toolchains: suspend (Path, String) -> Map<String, String> = { _, _ -> emptyMap() },
) : Compiler {

    // SupervisorJob keeps one failing child coroutine from cancelling its siblings or the whole
    // scope.
    internal val scope = CoroutineScope(SupervisorJob() + dispatcher)
    // Guards the folder state
    private val lock = Mutex()
    // At most `parallel` holders at once. `parallel` must be at least 1, or Semaphore throws
    // IllegalArgumentException.
    internal val permits = Semaphore(parallel)
    // LinkedHashMap keeps folders in the order they were first added.
    /**
     * Insertion order keeps the published statuses and found lists in the order folders were
     * added.
     */
    private val folders = LinkedHashMap<Path, Folder>()
    /**
     * Jobs are keyed by folder and unit, and they are touched only while holding the lock.
     */
    private val jobs = HashMap<String, Job>()
    internal val state = MutableStateFlow<List<CompilerStatusResponse>>(emptyList())
    override val statuses: StateFlow<List<CompilerStatusResponse>> = state.asStateFlow()
    private val live = MutableStateFlow<List<BuildFoundResponse>>(emptyList())
    /** Everything found across the watched folders. */
    override val found: StateFlow<List<BuildFoundResponse>> = live.asStateFlow()
    /**
     * One counter for all folders, advanced only inside [update] under [lock].
     * Last value handed out by next(). With the clock reading 1000 twice, next() gives 1000 then
     * 1001; if the clock then drops to 900, it gives 1002.
     */
    private var revision = 0L
    val runs: RunInstrument = RunMetrics(
        tools = tools,
        measures = DefaultCompilerRunMeasures(this),
        root = meterRoot.resolve("runs"),
        now = now,
    )

    // Discovers the project's build units and records them in its folder under the lock
    override suspend fun units(root: Path, files: List<String>): CompilerStatusResponse {
        // Discovery runs before taking the lock, so a slow scan of the files does not block other
        // callers waiting on the lock.
        val (project, units, setups) = discover(root, files)
        // Units and setups are stored and published under one lock, so the published state and the
        // returned status reflect the same update.
        return lock.withLock {
            folder(project.root).units = units
            folder(project.root).setups = setups
            publish()
            status(folder(project.root))
        }
    }

  // Discovers the projects in the folder, picks those to build, checks their tools
  // and starts one build job per chosen project.
  override suspend fun build(root: Path, files: List<String>, units: List<String>, thorough: Boolean): CompilerStatusResponse {
    val (project, discovered, setups) = discover(root, files)
    // The whole folder by default, or exactly the projects that were asked for.
    val chosen = if (units.isEmpty()) discovered else units.distinct().map {
      // Repeated ids are dropped, so each project gets one job. Any unknown id fails the whole
      // request.
      discovered.firstOrNull { unit -> unit.id == it } ?: throw CompilerException(HttpURLConnection.HTTP_NOT_FOUND, "That project is no longer in the folder.")
    }
    if (chosen.isEmpty()) throw CompilerException(HttpURLConnection.HTTP_NOT_FOUND, "No supported build project was found in this folder.")
    // Every tool is resolved before the lock is taken, so one unreadable manifest fails the whole
    // request with no record changed and no job started.
    val tools = chosen.associateWith { unit -> this.tools.tool(unit.tool) ?: throw CompilerException(HttpURLConnection.HTTP_NOT_FOUND, "No build tool reads ${unit.manifest}.") }
    return lock.withLock {
      val folder = folder(project.root)
      folder.units = discovered
      folder.setups = setups
      for (unit in chosen) {
        val key = key(folder.root, unit)
        // The earlier job for this key goes to the new job, which then takes its place in the map.
        val replaced = jobs[key]
        // The run id of a build of this project that is still active, if any.
        val running = folder.records[unit.id]?.takeIf { it.state in ACTIVE }?.runId
        // Mark the project as waiting before its job starts.
        folder.records[unit.id] = (folder.records[unit.id] ?: BuildRecord()).copy(state = "waiting", error = null, revision = next())
        val tool = tools.getValue(unit)
        jobs[key] = scope.launch { build(replaced, running, folder, unit, key, project, tool, thorough) }
      }
      publish()
      status(folder)
    }
  }

    // The job of one unit's build: it takes over from the job it replaced, waits for a permit,
    // installs the unit's setup when it has one, then runs the tool's check and records the result.
    private suspend fun build(
        replaced: Job?,
        running: String?,
        folder: Folder,
        unit: BuildUnit,
        key: String,
        project: ProjectFiles,
        tool: BuildTool,
        thorough: Boolean,
    ) {
        val self = currentCoroutineContext()[Job]
        try {
            replaced?.cancelAndJoin()
            running?.let { runCatching { runner.stop(it) } }
            permits.withPermit {
                val setup = lock.withLock { folder.setups[unit.id] }
                if (setup != null && !install(folder.root, unit, setup, key)) return@withPermit
                val check = try {
                    runInterruptible(Dispatchers.IO) {
                        if (thorough) tool.thorough(unit, project, finder) else tool.check(unit, project, finder)
                    }
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    update(folder.root, unit.id) { it.copy(state = "failed", endedAt = now(), error = e.message) }
                    return@withPermit
                }
                execute(folder.root, unit, check, key, meter(tool, unit, project))
            }
        } finally {
            withContext(NonCancellable) {
                lock.withLock { if (jobs[key] === self) jobs.remove(key) }
            }
        }
    }

  // Runs the unit's install setup, waits for the run to end and drops the setup once it exited.
  private suspend fun install(root: Path, unit: BuildUnit, setup: BuildSetup, key: String): Boolean {
    val name = "Install ${unit.name}"
    val request =
      RunConfigurationRequest(
        name = name,
        launch = setup.launch,
        cwd = ProjectFiles.cwd(setup.dir),
        env = toolchains(root, unit.id),
        icon = tools.tool(unit.tool)?.icon,
      )
    val run =
      try {
        // The run key is the build key with its first "build:" swapped for "install:", e.g.
        // "build:app" becomes "install:app".
        runner.startUnsaved(root, key.replaceFirst("build:", "install:"), request)
      } catch (e: CancellationException) {
        throw e
      } catch (e: Exception) {
        update(root, unit.id) { it.copy(state = "failed", endedAt = now(), error = e.message ?: "failed to start install") }
        return false
      }

    update(root, unit.id) { it.copy(state = "installing", runId = run.id) }

    // Suspends until a runs snapshot shows this run ended; a snapshot without the run counts as
    // ended, and leaves end null.
    val end =
      runner.runs
        .first(InstallEndedCheck(run))
        .firstOrNull { it.id == run.id }

    // Any other state, including a missing run, is a failure.
    if (end?.state != "exited") {
      update(root, unit.id) { it.copy(state = "failed", endedAt = now(), error = "install failed (${end?.state})") }
      return false
    }

    lock.withLock {
      // If the root's folder is gone, nothing is removed or published.
      folders[root]?.let {
        it.setups = it.setups - unit.id
        publish()
      }
    }
    return true
  }

    override suspend fun clear(root: Path, units: List<String>): CompilerStatusResponse {
        val path = canonical(root)
        val cleared = lock.withLock {
            val folder = folder(path)
            // An empty unit list selects every record; unknown ids are skipped.
            val ids = if (units.isEmpty()) folder.records.keys.toList() else units
            val result = mutableListOf<Pair<String, BuildRecord>>()
            for (id in ids) {
                val record = folder.records[id] ?: continue
                // Builds that are still running are left untouched.
                if (record.state in ACTIVE) continue
                folder.found.remove(id)
                // Only the run id survives; revision takes the next value.
                val cleared = BuildRecord(
                    runId = record.runId,
                    revision = next(),
                )
                folder.records[id] = cleared
                result += id to cleared
            }
            tell()
            publish()
            result
        }

        // Store writes run outside the lock so blocking I/O never holds the mutex.
        runInterruptible(Dispatchers.IO) {
            cleared.forEach { (id, record) -> store.put(path.toString(), id, record) }
        }

        // Status is reread under the lock and may include changes made during the writes.
        return lock.withLock { status(folder(path)) }
    }

    // Cancels the unit's job, marks an active record as stopped and returns the folder status.
    override suspend fun stop(root: Path, unit: String): CompilerStatusResponse {
        val path = canonical(root)
        var runId: String? = null
        lock.withLock {
            val folder = folder(path)
            val buildUnit = folder.units.firstOrNull { it.id == unit }
                ?: throw CompilerException(HttpURLConnection.HTTP_NOT_FOUND, "That project is no longer in the folder.")
            jobs.remove(key(path, buildUnit))?.cancel()

            val record = folder.records[unit]
            // A record that has already finished keeps its state; stopping it still cancels any
            // job and republishes.
            if (record != null && record.state in ACTIVE) {
                folder.records[unit] = record.copy(
                    state = "stopped",
                    endedAt = now(),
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
            val responses = records.mapNotNull { (id, record) ->
                val unit = units[id] ?: return@mapNotNull null
                // The files edited since the build: their hash no longer matches the one it kept.
                val stale = record.hashes.filter { (path, hash) -> Placement.hash(canonical.resolve(path)) != hash }.keys.toList()
                ProblemsResponse(
                    problems = record.problems.map { response(unit.id, tools.tool(unit.tool)?.label ?: unit.tool, it, stale = it.path in stale) },
                    stale = stale,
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
            response(unit.id, label, problem, false)
        }
        try {
            update(root, unit.id, BuildFoundResponse(root.toString(), unit.id, run.id)) {
                it.copy(runId = run.id, state = "building", startedAt = run.startedAt, command = run.command, error = null)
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
                    runner.follow(run.id).collect(DiagnosticCollector(diagnostics, streams, soFar, this, check, metering))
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

            // Suspends until the runs flow reports this run ended, or no longer lists it.
            val ended = runner.runs
                .first(PerformEndedCheck(run))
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
                    endedAt = ended?.endedAt ?: now(),
                    error = failure(ended, result, errors),
                    hint = if (ended?.state == "launch_failed") tools.tool(unit.tool)?.install else null,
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

  // Reports the problems of a build, clears the running flag of a build, keeps a build's
  // measure and records the time a unit was last measured, all under the compiler's lock.
  private suspend fun said(
    root: Path,
    unit: String,
    run: String,
    problems: List<ProblemResponse>,
  ): Unit = lock.withLock {
    val folder = folder(root)
    val entry = folder.found[unit] ?: return@withLock
    // Reports from an older run, or after the run was cleared, are dropped.
    if (entry.runId != run || !entry.running) return@withLock
    folder.found[unit] = entry.copy(problems = problems)
    tell()
  }

  private fun quiet(folder: Folder, unit: String, run: String? = null) {
    val entry = folder.found[unit] ?: return
    if (!entry.running) return
    // With no run given, the flag clears whichever run set it.
    if (run != null && entry.runId != run) return
    folder.found[unit] = entry.copy(running = false)
    tell()
  }

  private suspend fun keep(root: Path, metering: BuildMetering, id: String, span: BuildSpan, state: String, command: List<String>) {
    try {
      // Blocking measure and store writes run on the IO pool and are interrupted if the caller is
      // cancelled.
      val measure = runInterruptible(Dispatchers.IO) {
        val record = metering.measure(id, span, state).copy(command = command)
        measures.put(root.toString(), record)
        record
      }
      // Stamped under the lock only after storing, so the lock is never held during that I/O.
      measured(root, measure.unit)
    } catch (e: CancellationException) {
      // Cancellation is rethrown so the coroutine still stops; only other failures are logged and
      // dropped.
      throw e
    } catch (failure: Exception) {
      System.err.println("Build metrics: a build's measure could not be kept. ${failure::class.simpleName}: ${failure.message}")
    }
  }

  internal suspend fun measured(root: Path, unit: String) = lock.withLock {
    val folder = folder(root)
    // Never moves backwards, and always advances past the previous stamp.
    folder.measured[unit] = maxOf(now(), (folder.measured[unit] ?: 0L) + 1L)
    publish()
  }

    override suspend fun metrics(root: Path, unit: String): BuildMetricsResponse {
        // The canonical path is the single key for both the folder state and the store, so
        // equivalent paths share one history.
        val path = canonical(root)
        // The lock is held only to learn whether the unit is known to the folder;
        // the history reads run outside it.
        val known =
            lock.withLock {
                val folder = folder(path)
                folder.units.any { it.id == unit } || folder.records.containsKey(unit)
            }
        return runInterruptible(Dispatchers.IO) {
            val builds = measures.history(path.toString(), unit)
            // Fails only when the folder neither knows the unit nor keeps any builds for it, so a
            // unit dropped from the folder still shows its kept history.
            if (!known && builds.isEmpty()) {
                throw CompilerException(
                    HttpURLConnection.HTTP_NOT_FOUND,
                    "That project is not in the folder, so it has no builds to show.",
                )
            }
            // The first history entry is treated as the latest; with no builds, latest stays null
            // rather than failing.
            val latest = builds.firstOrNull()?.let { measures.get(path.toString(), unit, it.id) }
            BuildMetricsResponse(path.toString(), unit, builds, latest)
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
            ?: throw CompilerException(HttpURLConnection.HTTP_NOT_FOUND, "That build's measurements are no longer kept.")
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
        return when {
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
    }

    /**
     * Applies [change] to one unit's record under the lock, stamps it with the [next] revision,
     * remembers [found] for the unit when given, and publishes. The record is then persisted to
     * [store] on the IO dispatcher.
     */
    private suspend fun update(
        root: Path,
        unit: String,
        found: BuildFoundResponse? = null,
        change: (BuildRecord) -> BuildRecord,
    ) {
        val record = lock.withLock {
            val folder = folder(root)
            // A unit with no record starts from a default [BuildRecord]. The fresh revision
            // overrides any revision set by [change], so every update gets a new revision.
            val record = change(folder.records[unit] ?: BuildRecord()).copy(revision = next())
            folder.records[unit] = record
            if (found != null) {
                folder.found[unit] = found
                tell()
            }
            publish()
            record
        }
        // The store write runs after the lock is released, so disk IO never blocks other updates.
        // It writes the exact record that was just published.
        runInterruptible(Dispatchers.IO) { store.put(root.toString(), unit, record) }
    }

    /**
     * Runs the unit discovery on the IO dispatcher with the canonical [root]. It then asks each
     * unit's tool for its configuration checklist, keyed by unit identifier; a unit whose tool is
     * unknown or whose setup fails gets no entry.
     */
    private suspend fun discover(
        root: Path,
        files: List<String>,
    ): Triple<ProjectFiles, List<BuildUnit>, Map<String, BuildSetup>> =
        runInterruptible(Dispatchers.IO) {
            val project = ProjectFiles(canonicalNow(root), files)
            val units = tools.units(project)
            val setups = units.mapNotNull { unit ->
                runCatching { tools.tool(unit.tool)?.setup(unit, project, finder) }
                    .getOrNull()?.let { unit.id to it }
            }.toMap()
            Triple(project, units, setups)
        }

    /**
     * The folder state for [root], loaded from [store] the first time the folder is seen. Any
     * record left in an [ACTIVE] state is marked as stopped.
     */
    private suspend fun folder(root: Path): Folder {
        // Callers must hold [lock], because [folders] is a plain map. In [update], the first load
        // for a folder reads [store] while the lock is held.
        folders[root]?.let { return it }
        val restored = runInterruptible(Dispatchers.IO) { store.load(root.toString()) }
            .mapValues { (_, record) ->
                if (record.state in ACTIVE) record.copy(state = "stopped") else record
            }.toMutableMap()
        // The "stopped" rewrite lives only in memory until that unit's next [update] persists it.
        // The folder has no units until discovery fills them in.
        return Folder(root, emptyList(), restored).also { folders[root] = it }
    }

    /** Status of [folder]: its units with their records, setup checklist and measured value. */
    private fun status(folder: Folder): CompilerStatusResponse = CompilerStatusResponse(
        root = folder.root.toString(),
        units = folder.units.map { unit ->
            val build = tools.tool(unit.tool)
            val record = folder.records[unit.id] ?: BuildRecord()
            BuildUnitResponse(
                id = unit.id,
                tool = unit.tool,
                toolLabel = build?.label ?: unit.tool,
                toolIcon = build?.icon ?: unit.tool,
                name = unit.name,
                dir = unit.dir,
                manifest = unit.manifest,
                state = record.state,
                errors = record.problems.count { it.severity == "error" },
                warnings = record.problems.count { it.severity == "warning" },
                startedAt = record.startedAt,
                endedAt = record.endedAt,
                runId = record.runId,
                command = record.command,
                error = record.error,
                hint = record.hint,
                revision = record.revision,
                setup = folder.setups[unit.id]?.let { BuildSetupResponse(it.reason, it.command) },
                version = folder.measured[unit.id],
            )
        },
    )


    private fun publish() {
        state.value = folders.values.map { status(it) }
    }

    private fun tell() {
        live.value = folders.values.flatMap { it.found.values }
    }

    /** A strictly increasing revision, following the clock where it can. */
    private fun next(): Long =
        max(now(), revision + 1L).also { revision = it }

    /**
     * runInterruptible lets cancelling the caller interrupt a blocking filesystem lookup.
     */
    private suspend fun canonical(root: Path): Path =
        runInterruptible(Dispatchers.IO) { canonicalNow(root) }

    private fun canonicalNow(root: Path): Path =
        try {
            val path = root.toRealPath()
            if (!Files.isDirectory(path)) throw CompilerException(HttpURLConnection.HTTP_BAD_REQUEST, "The folder is not a directory.")
            path
        } catch (error: CompilerException) {
            throw error
        } catch (error: Exception) {
            throw CompilerException(HttpURLConnection.HTTP_BAD_REQUEST, "The folder does not exist.")
        }

    override fun close() {
        // The scope is cancelled before the stores are closed.
        scope.cancel()
        measures.close()
        store.close()
    }

    companion object {
        private val ACTIVE: Set<String> = setOf("waiting", "installing", "building")
        private val SEVERITY: List<String> = listOf("error", "warning", "info")

        /**
         * Name-based UUID from root and unit id, so the same folder and unit always map to the
         * same key.
         */
        fun key(root: Path, unit: BuildUnit): String =
            "build:" + UUID.nameUUIDFromBytes("$root\n${unit.id}".toByteArray(StandardCharsets.UTF_8))

        fun create(
            runner: Runner,
            dataDir: Path,
            toolchains: suspend (Path, String) -> Map<String, String> = { _, _ -> emptyMap() },
        ): DefaultCompiler {
            // Both stores share this one database.
            val db: SqliteDatabase = CompilerDatabase.open(dataDir)
            return DefaultCompiler(
                runner,
                SqliteBuildStore(db),
                measures = SqliteMeasureStore(db),
                meterRoot = dataDir.resolve("build-meters"),
                toolchains = toolchains,
            )
        }
    }

    private class Folder(
        val root: Path,
        var units: List<BuildUnit>,
        val records: MutableMap<String, BuildRecord>,
        var setups: Map<String, BuildSetup> = emptyMap(),
    ) {
        val measured = HashMap<String, Long>()
        val found = LinkedHashMap<String, BuildFoundResponse>()
    }
}
