package com.altatix.compiler

import com.altatix.client.response.BuildFoundResponse
import com.altatix.client.response.BuildSetupResponse
import com.altatix.client.response.BuildUnitResponse
import com.altatix.client.response.CompilerStatusResponse
import com.altatix.compiler.store.BuildRecord
import com.altatix.compiler.store.BuildStore
import com.altatix.projectmodel.ProjectFiles
import java.nio.file.Path
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Owns the mutable build state. [lock] protects the in-memory records of every folder.
 *
 * [status] converts a folder into the UI payload.
 */
class DefaultCompiler(
    private val store: BuildStore,
    private val tools: BuildTools,
    private val finder: ToolFinder,
    private val lock: Mutex,
    private val folders: LinkedHashMap<Path, Folder>,
    private val state: MutableStateFlow<List<CompilerStatusResponse>>,
) : Compiler {

    /**
     * One counter for all folders, advanced only inside [update] under [lock].
     */
    private var revision = 0L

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

    companion object {
        private val ACTIVE = setOf(PREPARING, QUEUED, BUILDING)
    }
}
