package com.altatix.compiler

import com.altatix.client.response.BuildFoundResponse
import com.altatix.client.response.CompilerStatusResponse
import com.altatix.compiler.metrics.run.RunMetrics
import com.altatix.compiler.store.BuildStore
import com.altatix.compiler.store.MeasureStore
import com.altatix.compiler.store.MemoryBuildStore
import com.altatix.compiler.store.MemoryMeasureStore
import com.altatix.runner.Runner
import com.altatix.runner.instrument.RunInstrument
import java.nio.file.Path
import java.util.HashMap
import java.util.LinkedHashMap
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withLock

class DefaultCompiler(
    internal val runner: Runner,
    private val store: BuildStore = MemoryBuildStore(),
    private val tools: BuildTools = BuildTools.default(),
    internal val finder: ToolFinder = LocalToolFinder(),
    parallel: Int = 3,
    private val now: () -> Long = { System.currentTimeMillis() },
    dispatcher: CoroutineDispatcher = Dispatchers.Default,
    internal val measures: MeasureStore = MemoryMeasureStore(),
    private val meterRoot: Path = Path.of(System.getProperty("java.io.tmpdir"), "wtfcode-build-meters"),
    private val toolchains: suspend (Path, String) -> Map<String, String> = { _, _ -> emptyMap() },
) : Compiler {

    // SupervisorJob keeps one failing child coroutine from cancelling its siblings or the whole
    // scope.
    internal val scope = CoroutineScope(SupervisorJob() + dispatcher)
    private val lock = Mutex()
    // At most `parallel` holders at once. `parallel` must be at least 1, or Semaphore throws
    // IllegalArgumentException.
    internal val permits = Semaphore(parallel)
    // LinkedHashMap keeps folders in the order they were first added.
    private val folders = LinkedHashMap<Path, Folder>()
    private val jobs = HashMap<String, Job>()
    internal val state = MutableStateFlow<List<CompilerStatusResponse>>(emptyList())
    override val statuses: StateFlow<List<CompilerStatusResponse>> = state.asStateFlow()
    private val live = MutableStateFlow<List<BuildFoundResponse>>(emptyList())
    override val found: StateFlow<List<BuildFoundResponse>> = live.asStateFlow()
    private var revision = 0L
    val runs: RunInstrument = RunMetrics(
        tools = tools,
        measures = RunsMeasures(this),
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

    companion object {
        private val ACTIVE: Set<String> = setOf("waiting", "installing", "building")
        private val SEVERITY: List<String> = listOf("error", "warning", "info")
    }
}
