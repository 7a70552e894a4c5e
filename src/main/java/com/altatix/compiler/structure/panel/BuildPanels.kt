package com.altatix.compiler.structure.panel

import com.altatix.client.response.BuildPanelNodeResponse
import com.altatix.client.response.RunConfigurationResponse
import com.altatix.compiler.store.SyncRecord
import com.altatix.compiler.structure.dependency.DependencyGraph
import com.altatix.projectmodel.ProjectFiles
import java.io.IOException
import java.nio.file.Files
import java.nio.file.attribute.BasicFileAttributes
import java.security.MessageDigest
import java.util.concurrent.TimeUnit

/**
 * The build panels: a kind-dispatched registry of readers and syncs. A kind with no
 * reader reads no tree.
 */
class BuildPanels(
    readers: List<BuildPanelReader>,
    syncs: List<BuildPanelSync>,
) {
    /**
     * When two readers claim the same kind, toMap keeps the later one in the list.
     */
    private val readers =
        readers.flatMap { reader -> reader.kinds.map { it to reader } }.toMap()

    /**
     * When two syncs claim the same kind, toMap keeps the later one in the list.
     */
    private val syncs =
        syncs.flatMap { sync -> sync.kinds.map { it to sync } }.toMap()

    /** The sync for [kind], if its tree comes from one at all. */
    fun sync(kind: String): BuildPanelSync? = syncs[kind]

    /**
     * The module graph, for the analyzer, with the tree read beside it. A kept graph
     * wins for a kind with a sync; otherwise the kind's reader builds one. A project
     * with neither has no graph.
     */
    fun dependencies(
        project: PanelProject,
        files: ProjectFiles,
        key: String,
        kept: DependencyGraph?,
    ): Pair<DependencyGraph, List<BuildPanelNodeResponse>>? {
        val sync = sync(project.kind)
        // A kept graph is used only when the kind still has a sync. Without a sync, the reader
        // builds the graph afresh.
        if (kept != null && sync != null) {
            return kept to sync.tree(project, files, key, kept)
        }
        val reader = readers[project.kind] ?: return null
        val graph = reader.graph(project, files, key) ?: return null
        return graph to reader.tree(project, files, key, graph)
    }

    /**
     * The tree a panel request serves: the kind's reader's sections merged with the
     * kept record's, in [ORDER]. The kept record's section replaces the read one on a
     * shared id. A section only the kept record names extends the tree as it stands.
     */
    fun tree(
        project: PanelProject,
        files: ProjectFiles,
        runners: List<RunConfigurationResponse>,
        kept: SyncRecord?,
    ): PanelTree {
        val read =
            try {
                readers[project.kind]?.read(project, files, runners) ?: emptyList()
            } catch (e: Exception) {
                System.err.println(
                    "Build panels: ${project.id}'s tree could not be read from its files. " +
                        "${e::class.simpleName}: ${e.message}",
                )
                emptyList()
            }
        // With no kept record, the read sections are served in reader order, unsorted and never
        // stale.
        if (kept == null) return PanelTree(read)
        val synced = kept.sections.associateBy { it.id }
        // The read order is kept. A kept section with the same id takes the read section's place.
        val fresh = read.map { synced[it.id] ?: it }
        // Sections only the kept record has are appended after the read ones, ahead of the sort.
        val tail = kept.sections.filter { section -> read.none { it.id == section.id } }
        // sortedBy is stable, and ids missing from ORDER get index ORDER.size. So known sections
        // follow ORDER and all others keep their merged order at the end.
        return PanelTree(
            nodes = (fresh + tail).sortedBy { ORDER.indexOf(it.id).let { i -> if (i < 0) ORDER.size else i } },
            syncedAt = kept.syncedAt,
            stale = stale(project, files, kept),
        )
    }

    /**
     * The served status: the kept record's freshness and the manager the reader
     * declares, resolved on every request.
     */
    fun status(
        project: PanelProject,
        files: ProjectFiles,
        kept: SyncRecord?,
    ): PanelStatus {
        val manager =
            try {
                // A failure here drops only the manager. The staleness signal is still served.
                readers[project.kind]?.manager(project, files)
            } catch (e: Exception) {
                System.err.println(
                    "Build panels: ${project.id}'s package manager could not be read. " +
                        "${e::class.simpleName}: ${e.message}",
                )
                null
            }
        return PanelStatus(stale(project, files, kept), manager)
    }

    /** The stale signal: has anything a local sync watches changed since it last ran. */
    fun stale(
        project: PanelProject,
        files: ProjectFiles,
        kept: SyncRecord?,
    ): Boolean {
        val sync = sync(project.kind)
        // A tree is stale only when there is both a kept record and a sync for the kind, and the
        // manifests or layout now hash differently.
        return kept != null && sync != null && hash(project, files, sync) != kept.hash
    }

    /**
     * The pointer's identity: a hash over the project, its input files' stats, its
     * layout paths, the kept sync and the runners.
     */
    fun revision(
        project: PanelProject,
        files: ProjectFiles,
        runners: List<RunConfigurationResponse>,
        kept: SyncRecord?,
    ): String {
        val reader = readers[project.kind]
        val sync = sync(project.kind)
        val inputs =
            (
                listOf(project.manifest) +
                    (reader?.inputs(project, files) ?: emptyList()) +
                    (sync?.manifests(project, files) ?: emptyList())
            ).toSortedSet()
        val layout =
            ((reader?.layout(project, files) ?: emptyList()) + (sync?.layout(project, files) ?: emptyList())).toSortedSet()
        val digest = MessageDigest.getInstance("SHA-256")
        fun line(text: String) {
            digest.update(text.toByteArray())
            digest.update(NEWLINE)
        }
        line("project ${project.id} ${project.kind} ${project.name} ${project.dir} ${project.manifest}")
        for (path in inputs) line("file $path ${stat(files, path)}")
        for (path in layout) line("path $path")
        // With no kept record this hashes "sync null null". A first sync therefore changes the
        // revision.
        line("sync ${kept?.syncedAt} ${kept?.hash}")
        // Runners are sorted by id, so their list order does not change the revision.
        for (runner in runners.sortedBy { it.id }) {
            line("runner ${runner.id} ${runner.updatedAt} ${runner.definition}")
        }
        // The first 8 digest bytes give a 16-character hex revision.
        return digest.digest().take(REVISION_BYTES).joinToString("") { "%02x".format(it) }
    }

    /**
     * A file's size and modification time, or `missing` when it lies outside the
     * root or cannot be read.
     */
    private fun stat(
        files: ProjectFiles,
        path: String,
    ): String =
        try {
            val resolved = files.root.resolve(path).normalize()
            // After normalize, a path such as "../x" that leaves the root is reported as missing
            // and never stat'ed.
            if (!resolved.startsWith(files.root)) {
                "missing"
            } else {
                val attributes = Files.readAttributes(resolved, BasicFileAttributes::class.java)
                "${attributes.size()}@${attributes.lastModifiedTime().to(TimeUnit.MICROSECONDS)}"
            }
        } catch (_: IOException) {
            "missing"
        }

    /**
     * SHA-256 over a sync's manifests and layout paths, in path order: each manifest's
     * path and content, then each layout path. A manifest that cannot be read
     * contributes an explicit missing marker rather than nothing.
     */
    fun hash(
        project: PanelProject,
        files: ProjectFiles,
        sync: BuildPanelSync,
    ): String {
        val digest = MessageDigest.getInstance("SHA-256")
        for (path in sync.manifests(project, files).sorted()) {
            digest.update("file $path\n".toByteArray())
            // The marker keeps an unreadable manifest from hashing the same as an empty one.
            digest.update((files.read(path, MAX_MANIFEST) ?: "\u0000missing").toByteArray())
        }
        // Layout paths only, not their contents.
        for (path in sync.layout(project, files).sorted()) digest.update("path $path\n".toByteArray())
        // This is the full 64-character hex digest compared with the kept hash. Changing what goes
        // into it marks every kept record stale.
        return digest.digest().joinToString("") { "%02x".format(it) }
    }

    companion object {
        /** The most of a manifest the sync hash reads. */
        private const val MAX_MANIFEST = 16L * 1024 * 1024

        /** Digest bytes kept in a revision. */
        private const val REVISION_BYTES = 8

        private val NEWLINE = byteArrayOf(10)

        /**
         * The section order every tree follows. Sections not on this list sort after
         * it, in their merged order.
         */
        private val ORDER =
            listOf(
                "tasks",
                "lifecycle",
                "schemes",
                "targets",
                "crates",
                "scripts",
                "commands",
                "tests",
                "packages",
                "modules",
                "plugins",
                "features",
                "dependencies",
                "runners",
            )

        /** The registry with every built-in reader and sync. */
        fun default(): BuildPanels =
            BuildPanels(
                readers =
                    listOf(
                        GradlePanelReader(),
                        MavenPanelReader(),
                        NodePanelReader(),
                        CargoPanelReader(),
                        GoPanelReader(),
                        PythonPanelReader(),
                        SwiftPackagePanelReader(),
                        XcodePanelReader(),
                        BazelPanelReader(),
                        CMakePanelReader(),
                        MakePanelReader(),
                    ),
                syncs =
                    listOf(
                        GradleTasksSync(),
                        MavenDependencySync(),
                        CargoMetadataSync(),
                        XcodeListSync(),
                        GoListSync(),
                        BazelQuerySync(),
                        CMakeConfigureSync(),
                    ),
            )
    }
}
