package com.altatix.compiler.structure

import com.altatix.cache.CacheRegistry
import com.altatix.client.response.BuildPanelNodeResponse
import com.altatix.client.response.BuildUnitResponse
import com.altatix.client.response.DependencyTreeResponse
import com.altatix.client.response.RunConfigurationResponse
import com.altatix.client.response.ServerSyncHistoryResponse
import com.altatix.client.response.ServerSyncResponse
import com.altatix.client.response.StructureProjectResponse
import com.altatix.client.response.StructureRepositoryResponse
import com.altatix.client.response.StructureResponse
import com.altatix.client.response.StructureServerResponse
import com.altatix.client.response.StructureTreeResponse
import com.altatix.compiler.Compiler
import com.altatix.compiler.CompilerException
import com.altatix.compiler.bazel.BazelWorkspaces
import com.altatix.compiler.store.MemoryServerSyncStore
import com.altatix.compiler.store.MemorySyncStore
import com.altatix.compiler.store.ServerSyncStore
import com.altatix.compiler.store.SyncRecord
import com.altatix.compiler.store.SyncStore
import com.altatix.compiler.structure.dependency.DependencyGraph
import com.altatix.compiler.structure.dependency.DependencyTrees
import com.altatix.compiler.structure.panel.BuildPanelSync
import com.altatix.compiler.structure.panel.BuildPanels
import com.altatix.compiler.structure.panel.PanelProject
import com.altatix.compiler.structure.panel.PanelStatus
import com.altatix.compiler.structure.panel.PanelTree
import com.altatix.git.GitRepositories
import com.altatix.git.GitRepository
import com.altatix.git.GitScopes
import com.altatix.languagehost.LanguageAdapter
import com.altatix.languagehost.LanguageHost
import com.altatix.languagehost.ServerState
import com.altatix.languagehost.install.ServerInstallException
import com.altatix.projectmodel.ProjectFiles
import com.altatix.projectmodel.SkippedFolders
import com.altatix.runner.Runner
import com.altatix.runner.toolchain.XcodeGenToolchain

import java.nio.file.Path
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicReference

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.merge

/**
 * The Build panel's reading of a folder: the projects it holds, their
 * trees, dependencies and language servers.
 *
 * Trees and statuses are remembered per project revision, and blocking
 * work runs on Dispatchers.IO.
 */
class DefaultProjectStructure(
    private val compiler: Compiler,
    private val servers: LanguageHost,
    private val repositories: GitScopes = GitScopes(),
    private val runner: Runner? = null,
    private val syncs: SyncStore = MemorySyncStore(),
    private val panels: BuildPanels = BuildPanels.default(),
    private val now: () -> Long = { System.currentTimeMillis() },
    private val serverSyncs: ServerSyncStore = MemoryServerSyncStore(),
) : ProjectStructure {
    /**
     * Syncs and server restarts run here, outliving the request that
     * started them.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    // The run id of each project's running Sync, and its last Sync failure,
    // keyed by folder and project id.
    private val syncing = ConcurrentHashMap<Pair<String, String>, String>()
    // A failure stays until a later Sync for the same project starts.
    private val failures = ConcurrentHashMap<Pair<String, String>, String>()

    private val trees = RevisionMemo<PanelTree>("Build panels · trees")

    /**
     * Each project's status, remembered per revision.
     */
    private val statuses = RevisionMemo<PanelStatus>("Build panels · status")

    private val listed = AtomicReference<Pair<String, Map<String, PanelProject>>?>(null)
    // The one-slot buffer lets tryEmit return without suspending. While a signal is already
    // pending, further ones are dropped, which is harmless because each signal only means "read
    // again".
    private val synced = MutableSharedFlow<Unit>(extraBufferCapacity = 1)

    /**
     * Fires when a server changes, when a build status changes after the
     * first one, and when a Sync starts, fails or ends.
     */
    override fun changes(): Flow<Unit> =
        merge(servers.changes, compiler.statuses.drop(1).map { Unit }, synced)

    override suspend fun list(root: Path, files: List<String>): StructureResponse {
        servers.folder()
        val projects = projects(root, files)
        // Runners are read once for the whole folder and shared by every
        // project below.
        val runners = runners(root)
        val folder = root.toString()
        trees.retain(folder, projects.map { it.id }.toSet())
        statuses.retain(folder, projects.map { it.id }.toSet())
        // Remembered with its folder, so tree() and dependencies() can skip
        // the walk for the folder listed last.
        listed.set(folder to projects.associate { it.id to PanelProject(it.id, it.kind, it.name, it.dir, it.manifest) })

        // The three blocking reads share one hop onto Dispatchers.IO.
        val (dirs, projectFiles, kept) = runInterruptible(Dispatchers.IO) {
            Triple(repositories.repositories(root), ProjectFiles(root, files), syncs.stamps(folder))
        }

        val shown = projects.map { p ->
            val key = folder to p.id
            val panel = PanelProject(p.id, p.kind, p.name, p.dir, p.manifest)
            val record = kept[p.id]
            val revision = runInterruptible(Dispatchers.IO) { panels.revision(panel, projectFiles, runners, record) }
            // The status is recomputed only when the project's revision changes. The revision
            // itself is worked out on every listing.
            val status = statuses.get(folder, p.id, revision) {
                runInterruptible(Dispatchers.IO) { panels.status(panel, projectFiles, record) }
            }
            runInterruptible(Dispatchers.IO) {
                p.copy(
                    holding = repositories.holding(root, p.dir),
                    modules = if (p.kind == "gradle") GradleModules.of(root, files, p.dir) else emptyList(),
                    revision = revision,
                    syncedAt = record?.syncedAt,
                    stale = status.stale,
                    manager = status.manager,
                    syncing = syncing[key],
                    failure = failures[key],
                )
            }
        }
        return runInterruptible(Dispatchers.IO) {
            StructureResponse(
                folder,
                shown,
                dirs.map { dir ->
                    StructureRepositoryResponse(dir, GitRepositories.nameOf(root, dir), GitRepository.shared(root, dir)?.use(GitRepository::branch))
                },
            )
        }
    }

    override suspend fun tree(root: Path, files: List<String>, id: String): StructureTreeResponse {
        servers.folder()
        val folder = root.toString()
        // The project listed last for this folder is reused; the walk runs
        // only when it is not there.
        val panel = listed.get()?.takeIf { it.first == folder }?.second?.get(id)
            ?: (projects(root, files).firstOrNull { it.id == id }
                ?: throw CompilerException(404, "That project is no longer in the folder."))
                .let { PanelProject(it.id, it.kind, it.name, it.dir, it.manifest) }
        val runners = runners(root)
        val (projectFiles, record) = runInterruptible(Dispatchers.IO) {
            ProjectFiles(root, files) to syncs.record(folder, id)
        }
        val revision = runInterruptible(Dispatchers.IO) { panels.revision(panel, projectFiles, runners, record) }
        val tree = trees.get(folder, id, revision) {
            runInterruptible(Dispatchers.IO) { panels.tree(panel, projectFiles, runners, record) }
        }
        return StructureTreeResponse(id, revision, tree.nodes)
    }

    override suspend fun dependencies(root: Path, files: List<String>, id: String, graph: String): DependencyTreeResponse {
        val folder = root.toString()
        val panel = listed.get()?.takeIf { it.first == folder }?.second?.get(id)
            ?: (projects(root, files).firstOrNull { it.id == id }
                ?: throw CompilerException(404, "That project is no longer in the folder."))
                .let { PanelProject(it.id, it.kind, it.name, it.dir, it.manifest) }
        return runInterruptible(Dispatchers.IO) {
            val (resolved, tree) = panels.dependencies(panel, ProjectFiles(root, files), graph, syncs.graph(folder, id, graph))
                ?: return@runInterruptible DependencyTreeResponse(id, graph)
            DependencyTreeResponse(id, graph, tree, DependencyTrees.libraries(resolved))
        }
    }

    fun register(registry: CacheRegistry) {
        registry.register(trees.name, trees::stats, trees::clear)
        registry.register(statuses.name, statuses::stats, statuses::clear)
    }

    private suspend fun projects(root: Path, files: List<String>): List<StructureProjectResponse> {
        val built = compiler.units(root, files).units.map { unit ->
            project(root, files, unit.id, unit.tool, unit.toolLabel, unit.toolIcon, unit.name, unit.dir, unit.manifest, unit)
        }
        // Built units are recorded as (kind, dir) pairs, which the node rule uses to skip
        // package.json files in TypeScript-built folders.
        val known = built.map { it.kind to it.dir }.toSet()
        val found = unbuilt(files, known).map { (kind, manifest) ->
            val dir = manifest.substringBeforeLast('/', "")
            // For "lib/core/pom.xml" this gives "maven:lib/core". A pom.xml at the root gives
            // "maven:.".
            val id = "${kind.id}:${dir.ifEmpty { "." }}"
            // The name is the folder's last segment. At the root it is the root's own name, or ""
            // when the root has none.
            val name = dir.substringAfterLast('/').ifEmpty { root.fileName?.toString() ?: "" }
            project(root, files, id, kind.id, kind.label, kind.icon, name, dir, manifest, null)
        }
        val xcode = xcode(root, files).map { (manifest, dir, name) ->
            project(root, files, "xcode:${xcodeId(manifest)}", XCODE, "Xcode", "xcode", name, dir, manifest, null)
        }
        val bazel = BazelWorkspaces.roots(files).take(MAX_FOUND).map { marker ->
            val dir = ProjectFiles.parent(marker)
            val id = "bazel:${dir.ifEmpty { "." }}"
            val name = dir.substringAfterLast('/').ifEmpty { root.fileName?.toString() ?: "" }
            project(root, files, id, "bazel", "Bazel", "bazel", name, dir, marker, null)
        }
        return built + found + xcode + bazel
    }

    /**
     * A manifest nobody builds for is still a project worth showing.
     */
    private class Kind(val id: String, val label: String, val icon: String, val manifest: String)

    private fun unbuilt(files: List<String>, known: Set<Pair<String, String>>): List<Pair<Kind, String>> {
        val found = files
            .filterNot(SkippedFolders::skipped)
            .mapNotNull { path -> KINDS.firstOrNull { it.manifest == path.substringAfterLast('/') }?.let { it to path } }
        /**
         * These are the folders that hold a pom.xml, with "" for the root.
         */
        val pomDirs = found.filter { it.first.id == "maven" }.map { it.second.substringBeforeLast('/', "") }.toSet()
        /**
         * Kept manifests are sorted shallowest first, then by path, and only then capped. The cap
         * drops the deepest ones, and it counts Maven, Node and Swift manifests together.
         */
        return found.filter { (kind, manifest) ->
            val dir = manifest.substringBeforeLast('/', "")
            when (kind.id) {
                // A pom inside another pom's folder is a module, and it
                // belongs to the tree above it.
                "maven" -> ancestors(dir).none { it in pomDirs }
                // A package.json in a folder already built as TypeScript is
                // that project.
                "node" -> "typescript" to dir !in known
                else -> true
            }
        }
            .sortedWith(compareBy({ it.second.count { char -> char == '/' } }, { it.second }))
            .take(MAX_FOUND)
    }

    private fun ancestors(dir: String): List<String> {
        if (dir.isEmpty()) return emptyList()
        // Each step drops the last segment. "a" yields "", and "" ends the sequence. A dir of "a"
        // gives [""].
        return generateSequence(dir.substringBeforeLast('/', "")) { at ->
            at.ifEmpty { null }?.substringBeforeLast('/', "")
        }.toList()
    }

    /**
     * Xcode apps in three forms: a `.xcodeproj`, a Tuist `Project.swift` and
     * an XcodeGen `project.yml`. A manifest is reported only when no
     * `.xcodeproj` sits in its folder, so one app never becomes two cards.
     */
    private fun xcode(root: Path, files: List<String>): List<Triple<String, String, String>> {
        // Files anywhere under a .xcworkspace folder are left out of all three Xcode forms.
        val visible = files.filter { path -> !SkippedFolders.skipped(path) && path.split('/').dropLast(1).none { it.endsWith(".xcworkspace") } }
        // Only a pbxproj sitting directly in a .xcodeproj that is not nested in another .xcodeproj
        // counts. "App/App.xcodeproj/project.pbxproj" gives dir "App" and name "App".
        val projects = visible.filter { it.endsWith(".xcodeproj/project.pbxproj") && it.split('/').dropLast(2).none { part -> part.endsWith(".xcodeproj") } }
            .map { Triple(it, ProjectFiles.parent(ProjectFiles.parent(it)), ProjectFiles.parent(it).substringAfterLast('/').removeSuffix(".xcodeproj")) }
        val generated = projects.map { it.second }.toSet()
        // A root-level Project.swift is named "App".
        val tuist = visible.filter { it.substringAfterLast('/') == "Project.swift" && ProjectFiles.parent(it) !in generated && "/$it".let { path -> "Tuist/" !in path } }
            .map { Triple(it, ProjectFiles.parent(it), ProjectFiles.parent(it).substringAfterLast('/').ifEmpty { "App" }) }
        // An XcodeGen spec is reported under the project name it declares,
        // until the project it generates exists.
        val disk = ProjectFiles(root, files)
        // A spec whose name cannot be read, or whose file cannot be read, is dropped.
        val xcodegen = visible.filter { it.substringAfterLast('/') == "project.yml" && ProjectFiles.parent(it) !in generated }
            .mapNotNull { spec -> disk.read(spec)?.let(XcodeGenToolchain.Companion::projectName)?.let { Triple(spec, ProjectFiles.parent(spec), it) } }
        return (projects + tuist + xcodegen)
            .distinctBy { it.first.takeIf { path -> path.endsWith(".pbxproj") } ?: it.second }
            .sortedWith(compareBy({ it.first.count { char -> char == '/' } }, { it.first }))
            .take(MAX_FOUND)
    }

    /**
     * The `.xcodeproj` folder of a project, or else the folder of its
     * manifest.
     */
    private fun xcodeId(manifest: String): String =
        ProjectFiles.parent(manifest).takeIf { it.endsWith(".xcodeproj") } ?: ProjectFiles.parent(manifest).ifEmpty { "." }

    private suspend fun runners(root: Path): List<RunConfigurationResponse> {
        return try {
            runner?.configurations(root).orEmpty()
        } catch (cancelled: CancellationException) {
            // Cancellation is rethrown so the catch-all below never swallows the end of the
            // coroutine.
            throw cancelled
        } catch (expected: Exception) {
            // A folder whose runners cannot be read still lists its projects.
            System.err.println("Build panels: the folder's runners could not be read. ${expected::class.simpleName}: ${expected.message}")
            emptyList()
        }
    }

    /**
     * Restarts the project's language servers and asks its build tool what
     * it holds. A Sync already running for the project is left to finish.
     */
    override suspend fun sync(root: Path, files: List<String>, id: String): StructureResponse {
        // Listing first ensures the project is still present. The second listing at the end
        // returns the syncing mark that ask() set.
        val project = list(root, files).projects.firstOrNull { it.id == id }
            ?: throw CompilerException(404, "That project is no longer in the folder.")
        // Only the project's own servers are restarted.
        adaptersOf(project.kind, project.dir, files).forEach { adapter ->
            val at = adapter.projectOf(root, root.resolve(project.manifest))
            // The running server is stopped and forgotten, then restarted on the long-lived scope,
            // so the request does not wait for it to start.
            servers.running(adapter.id, at)?.let(servers::stop)
            servers.forget(at)
            scope.launch { servers.start(adapter, at) }
        }
        val tool = panels.sync(project.kind)
        // A Sync runs only when a runner exists and the project's kind has a Sync tool. Otherwise
        // only the servers restart.
        if (runner != null && tool != null) {
            val panel = PanelProject(project.id, project.kind, project.name, project.dir, project.manifest)
            ask(root, files, panel, project.label, tool)
        }
        return list(root, files)
    }

    private suspend fun ask(root: Path, files: List<String>, project: PanelProject, label: String, tool: BuildPanelSync) {
        val runner = runner ?: return
        val key = root.toString() to project.id
        // A Sync already marked for this folder and project returns here, without a new run and
        // without a failure.
        if (syncing.containsKey(key)) return
        val (command, hash) = runInterruptible(Dispatchers.IO) {
            val disk = ProjectFiles(root, files)
            tool.command(project, disk) to panels.hash(project, disk, tool)
        }
        // A tool with no command for this project records nothing, neither a run nor a failure.
        val definition = command ?: return
        val started = try {
            runner.startUnsaved(root, syncKey(root, project.id), definition)
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (refused: Exception) {
            // A Sync that cannot start is recorded where the panel shows
            // Sync's failures.
            System.err.println("Build panels: Sync of ${project.id} could not start. ${refused::class.simpleName}: ${refused.message}")
            // The failure reaches the panel through the same change signal as a running Sync.
            failures[key] =
                "Sync could not start: the Run panel may be running all it can. Stop a run and try again."
            synced.tryEmit(Unit)
            return
        }
        // The run is marked and any earlier failure cleared before the panel is told, so the
        // listing it reads shows the Sync as running.
        syncing[key] = started.id
        failures.remove(key)
        synced.tryEmit(Unit)
        scope.launch {
            try {
                finish(root, files, project, label, tool, started.id, hash)
            } finally {
                // Everything finish() records lands before the panel
                // learns the Sync ended.
                syncing.remove(key, started.id)
                synced.tryEmit(Unit)
            }
        }
    }

    private suspend fun finish(
        root: Path,
        files: List<String>,
        project: PanelProject,
        label: String,
        tool: BuildPanelSync,
        runId: String,
        hash: String,
    ) {
        val runner = runner ?: return
        val key = root.toString() to project.id
        val output = StringBuilder()
        try {
            // The whole output is held in memory until the run ends. A follow that throws keeps
            // what was collected so far.
            runner.follow(runId).collect { page -> page.events.filter { it.stream == "stdout" }.forEach { output.append(it.text) } }
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (expected: Exception) {
            // The run keeps going; its outcome is read below.
        }

        // Suspends until a snapshot of the runs shows this run as ended, or no longer lists it, then
        // reads its state from that same snapshot.
        val state = runner.runs.first { runs -> runs.none { it.id == runId && !it.ended } }
            .firstOrNull { it.id == runId }?.state
        if (state == null) {
            failures[key] = "Sync's run is no longer kept, so what $label answered is not known."
            return
        }
        // A run stopped by hand records no failure and keeps the previous record.
        if (state == "stopped") return
        if (state == "launch_failed") {
            failures[key] = "$label could not be started: is it installed? Its log in the Run panel says more."
            return
        }
        if (state != "exited") {
            failures[key] = "$label could not list this project. Its log in the Run panel says why."
            return
        }
        val (sections, graphs) = try {
            // An answer the tool's reader cannot read counts as an empty one.
            runInterruptible(Dispatchers.IO) {
                val disk = ProjectFiles(root, files)
                val text = output.toString()
                tool.read(project, disk, text) to tool.graphs(project, disk, text)
            }
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (expected: Exception) {
            System.err.println("Build panels: Sync of ${project.id} answered what could not be read. ${expected::class.simpleName}: ${expected.message}")
            emptyList<BuildPanelNodeResponse>() to emptyMap<String, DependencyGraph>()
        }
        // An empty answer, and an answer whose reading threw, both end here without replacing the
        // previous record.
        if (sections.isEmpty()) {
            // Said out loud, or the Sync would finish with a panel that
            // shows nothing.
            failures[key] = "$label answered, but not with a list this app can read. Its log in the Run panel shows what it said."
            return
        }
        // Graphs first, so they are in place when the record lands.
        runInterruptible(Dispatchers.IO) {
            syncs.putGraphs(root.toString(), project.id, graphs)
            // The hash was taken in ask() before the run started, so files edited while the Sync
            // ran are stamped with that earlier hash.
            syncs.put(root.toString(), project.id, SyncRecord(now(), hash, sections))
        }
    }

    /**
     * The recorded sync history of each project's language servers, one
     * entry per project and language.
     */
    override suspend fun serverSyncs(root: Path, files: List<String>): List<ServerSyncHistoryResponse> {
        servers.folder()
        val projects = projects(root, files)
        // History is grouped by the adapter's project path and adapter id, the same pair that is
        // looked up below for each project.
        val kept = runInterruptible(Dispatchers.IO) { serverSyncs.history(root) }
            .groupBy { it.project to it.adapterId }
        return projects.flatMap { project ->
            adaptersOf(project.kind, project.dir, files).map { adapter ->
                val at = adapter.projectOf(root, root.resolve(project.manifest))
                ServerSyncHistoryResponse(
                    project = project.id,
                    language = adapter.title,
                    runs = (kept[at to adapter.id] ?: emptyList()).map { ServerSyncResponse(it.kind, it.startedAt, it.endedAt, it.millis, it.task, it.outcome) },
                )
            }
        }
    }

    /**
     * The language is named by its adapter's title.
     */
    override suspend fun install(
        root: Path,
        files: List<String>,
        language: String,
        project: String?,
    ): StructureResponse {
        val adapter = servers.adapters.firstOrNull { it.title == language }
            ?: throw CompilerException(404, "No language server is known for $language.")
        try {
            servers.install(adapter)
        } catch (refused: ServerInstallException) {
            // An install failure reaches the caller with the status the installer gave.
            throw CompilerException(refused.status, refused.message)
        }
        // When a project is named, a full Sync follows, so that project's servers restart with the
        // new install.
        return if (project == null) list(root, files) else sync(root, files, project)
    }

    fun close() {
        // The scope is cancelled before the stores close, so running Syncs are told to stop first.
        // cancel() does not wait for them to finish.
        scope.cancel()
        trees.clear()
        statuses.clear()
        listed.set(null)
        syncs.close()
        serverSyncs.close()
    }

    /**
     * One server per ADAPTER, not per project: a project with a Kotlin file
     * and a Java file is two servers, and each has its own install, its own
     * memory bill and its own way of failing. A project this app has no
     * adapter for has none at all.
     */
    private fun project(
        root: Path,
        files: List<String>,
        id: String,
        kind: String,
        label: String,
        icon: String,
        name: String,
        dir: String,
        manifest: String,
        build: BuildUnitResponse?,
    ): StructureProjectResponse = StructureProjectResponse(
        id = id,
        kind = kind,
        label = label,
        icon = icon,
        name = name,
        dir = dir,
        manifest = manifest,
        build = build,
        servers = adaptersOf(kind, dir, files).map { adapter ->
            standing(adapter, adapter.projectOf(root, root.resolve(manifest)))
        },
    )

    /**
     * The language servers a project of this kind uses. Gradle and Maven
     * projects get Kotlin and Java only when files of that language sit
     * under the project.
     */
    private fun adaptersOf(kind: String, dir: String, files: List<String>): List<LanguageAdapter> {
        // An empty dir is the root, so every file counts as under it.
        val under = if (dir.isEmpty()) files else files.filter { it.startsWith("$dir/") }
        // For Gradle and Maven, each language is kept only when its adapter exists and recognises
        // at least one file under the project that is not a .class file.
        val ids = when (kind) {
            // A compiled class in a build output is not Java, which would
            // start a Java server for every Gradle project.
            "gradle", "maven" -> listOf("kotlin", "java").filter { servers.adapter(it)?.let { adapter -> under.any { path -> adapter.languageOf(path) != null && !path.endsWith(".class") } } == true }
            "python" -> listOf("python")
            "typescript" -> listOf("typescript")
            "go" -> listOf("go")
            "make" -> listOf("cpp")
            "node" -> listOf("typescript")
            "cargo" -> listOf("rust")
            "cmake" -> listOf("cpp")
            "swift", XCODE -> listOf("swift")
            else -> emptyList()
        }
        // Ids with no registered adapter are dropped silently.
        return ids.mapNotNull(servers::adapter)
    }

    /**
     * What the panel renders: which state the server is in, how long its
     * current sync has been running, and how long the last one took.
     */
    private fun standing(adapter: LanguageAdapter, at: Path): StructureServerResponse =
        stateOf(adapter, at).copy(
            syncingSince = servers.syncingSince(adapter.id, at),
            lastSyncMillis = servers.lastSync(adapter.id, at)?.millis,
        )

    private fun stateOf(adapter: LanguageAdapter, at: Path): StructureServerResponse = when (val state = servers.state(adapter, at)) {
        is ServerState.Running -> {
            val readiness = state.server.session.readiness.value
            // A busy server shows its task, or a stock text when it names none.
            if (readiness.busy) {
                StructureServerResponse(adapter.title, "working", readiness.task ?: "Loading the project", readiness.problem)
            } else {
                // When the session reports no problem, the adapter's partial note is shown instead.
                StructureServerResponse(adapter.title, "ready", null, readiness.problem ?: adapter.partial(at))
            }
        }
        ServerState.Starting -> StructureServerResponse(adapter.title, "starting")
        is ServerState.Unavailable -> StructureServerResponse(adapter.title, "unavailable", null, state.reason, state.installable)
        is ServerState.Installing -> StructureServerResponse(adapter.title, "installing", downloaded(state.done, state.total))
        ServerState.Stopped -> StructureServerResponse(adapter.title, "stopped")
    }

    private fun downloaded(done: Long, total: Long?): String =
        if (total != null && total > 0L) "${done / MEGABYTE} of ${total / MEGABYTE} MB" else "${done / MEGABYTE} MB"

    private companion object {
        const val XCODE = "xcode"
        const val MEGABYTE = 1_000_000L

        /**
         * Manifests shown as projects even when no build unit covers them.
         */
        val KINDS = listOf(
            Kind("maven", "Maven", "maven", "pom.xml"),
            Kind("node", "Node", "node", "package.json"),
            Kind("swift", "Swift package", "swift", "Package.swift"),
        )

        /** The most projects of one kind a folder reports. */
        const val MAX_FOUND = 300

        /**
         * The Run panel's id for a project's Sync: a UUID named from the
         * folder and the project's id, so the same project always has the
         * same id.
         */
        fun syncKey(root: Path, id: String): String = "sync:" + UUID.nameUUIDFromBytes(
            "$root\n$id".toByteArray(),
        )
    }
}
