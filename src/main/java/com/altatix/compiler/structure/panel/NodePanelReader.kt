/*
 * Builds the build-panel tree for Node and TypeScript projects out of package.json files: root
 * scripts, workspace packages with their own scripts, a dependencies section and the matching run
 * configurations. read drives the work by parsing the root manifest, checking whether the project
 * is a workspace, walking the nested manifests and then asking dependencies for either a lockfile
 * graph per folder or the groups each manifest declares. Lockfiles are found by climbing from a
 * folder toward the top with lockOf. The panel's resolved nodes, graph and tree share one key
 * scheme, where the project folder "" is written "." and any other folder is its own path. inputs
 * and layout only list the manifest and lockfile paths that the panel reads.
 */
package com.altatix.compiler.structure.panel

import com.altatix.client.Json
import com.altatix.client.response.BuildPanelNodeResponse
import com.altatix.client.response.RunConfigurationResponse
import com.altatix.compiler.structure.dependency.BunLockGraph
import com.altatix.compiler.structure.dependency.DependencyGraph
import com.altatix.compiler.structure.dependency.DependencyTrees
import com.altatix.compiler.structure.dependency.NpmLockGraph
import com.altatix.compiler.structure.dependency.PnpmLockGraph
import com.altatix.compiler.structure.dependency.YarnLockGraph
import com.altatix.projectmodel.JsonLines
import com.altatix.projectmodel.ProjectFiles
import com.altatix.projectmodel.SkippedFolders
import com.altatix.projectmodel.node.NodeLockfiles
import com.altatix.runner.toolchain.NodeToolchain

import tools.jackson.databind.JsonNode

/** Reads package.json — its scripts and workspaces — for the build panel. */
public class NodePanelReader(
    private val toolchain: NodeToolchain = NodeToolchain(),
) : BuildPanelReader {

    override val kinds: Set<String> = setOf("node", "typescript")

    override fun read(
        project: PanelProject,
        files: ProjectFiles,
        runners: List<RunConfigurationResponse>,
    ): List<BuildPanelNodeResponse> {
        val manifest = ProjectFiles.join(project.dir, PACKAGE)
        // Null when the manifest is missing or is not valid JSON; the workspace check then rests
        // on pnpm-workspace.yaml alone.
        val root: JsonNode? = files.read(manifest)?.let { runCatching { Json.mapper.readTree(it) }.getOrNull() }
        val scripts = scripts(manifest, project.dir, scopePrefix = "", files)
        // Any "workspaces" key counts, whatever its value, because get returns a node for a
        // present key even when it holds JSON null.
        val isWorkspace = root?.get("workspaces") != null ||
            files.exists(ProjectFiles.join(project.dir, "pnpm-workspace.yaml"))
        // The root manifest is left out here because its relative path "package.json" has no
        // leading slash. Sorting before take makes the cut at 300 repeatable: the same
        // alphabetically first paths are always kept.
        val packages = if (!isWorkspace) emptyList() else files.under(project.dir)
            .filter { it.endsWith("/$PACKAGE") && !SkippedFolders.skipped(it) }
            .sorted()
            .take(MAX_PACKAGES)
            .map { inside ->
                val dir = ProjectFiles.join(project.dir, ProjectFiles.parent(inside))
                val file = ProjectFiles.join(dir, PACKAGE)
                // The label falls back to the folder's last segment when the manifest has no
                // readable "name".
                BuildPanelNodeResponse(
                    id = "package:$dir",
                    label = (files.read(file)?.let { runCatching { Json.mapper.readTree(it).get("name")?.asString() }.getOrNull() }
                        ?: dir.substringAfterLast('/')),
                    kind = "package",
                    detail = ProjectFiles.parent(inside),
                    file = file,
                    children = scripts(file, dir, scopePrefix = "$dir:", files),
                )
            }
        // Any section that comes back null is dropped from the result. The dependency folders are
        // the project folder plus the parent folder of each listed package's manifest.
        return listOfNotNull(
            PanelNodes.section("scripts", "Scripts", scripts),
            PanelNodes.section("packages", "Packages", packages),
            dependencies(
                project,
                files,
                dirs = listOf(project.dir) + packages.mapNotNull { it.file?.let(ProjectFiles::parent) },
            ),
            PanelNodes.runners(project.dir, runners, runs = { words -> words.firstOrNull() in MANAGERS }),
        )
    }

    /**
     * Returns null unless the root manifest has a "scripts" object holding at least one string
     * value; only then is the manager looked up.
     */
    override fun manager(project: PanelProject, files: ProjectFiles): String? {
        val manifest = ProjectFiles.join(project.dir, PACKAGE)
        val scripts: JsonNode? = files.read(manifest)?.let { runCatching { Json.mapper.readTree(it).get("scripts") }.getOrNull() }
        return manifest.takeIf { scripts?.isObject == true && scripts.properties().any { it.value.isString } }
            ?.let { toolchain.manager(it, files) }
    }

    override fun inputs(project: PanelProject, files: ProjectFiles): List<String> {
        val own = listOf(
            ProjectFiles.join(project.dir, PACKAGE),
            ProjectFiles.join(project.dir, "pnpm-workspace.yaml"),
        )
        // Unlike read, this collects every nested manifest without the workspace check or the 300
        // cap, and then adds the nearest lockfile.
        val workspaces = files.under(project.dir)
            .filter { it.endsWith("/$PACKAGE") && !SkippedFolders.skipped(it) }
            .map { ProjectFiles.join(project.dir, it) }
        return own + workspaces + listOfNotNull(lockOf(project.dir, files))
    }

    override fun layout(project: PanelProject, files: ProjectFiles): List<String> {
        // The first folder from upwards is skipped. A lockfile in the project folder itself still
        // turns up among members, since a bare name such as "yarn.lock" passes the name test.
        val ancestors = files.upwards(project.dir).drop(1)
            .flatMap { at -> NodeLockfiles.NAMES.map { ProjectFiles.join(at, it) } }
            .filter(files::exists)
        val members = files.under(project.dir)
            .filter { it.substringAfterLast('/') in NodeLockfiles.NAMES && !SkippedFolders.skipped(it) }
            .map { ProjectFiles.join(project.dir, it) }
        return ancestors + members
    }

    /** The locked graph when a lockfile is reachable, else what each manifest declares. */
    private fun dependencies(
        project: PanelProject,
        files: ProjectFiles,
        dirs: List<String>,
    ): BuildPanelNodeResponse? {
        // If any folder reaches a lockfile, only the locked view is shown, and folders without one
        // are left out of it.
        val graphs = dirs.mapNotNull { dir -> graph(dir, files)?.let { dir to it } }
        if (graphs.isEmpty()) {
            val declared = dirs.mapNotNull { dir ->
                val manifest = ProjectFiles.join(dir, PACKAGE)
                files.read(manifest)?.let(PackageJsonDependencies::read)
                    ?.takeIf { it.isNotEmpty() }?.let { dir to PackageJsonDependencies.groups(manifest, it) }
            }
            // When only the root declares dependencies, its groups sit directly in the section rather than under a package node.
            val nodes = if (declared.size == 1 && declared[0].first == project.dir) {
                // The root's groups are used as they are, with no wrapping package node.
                declared[0].second
            } else {
                declared.map { (dir, groups) ->
                    BuildPanelNodeResponse(
                        id = "dependencies:$dir", label = name(dir, files),
                        kind = "package", detail = dir.ifEmpty { null },
                        file = ProjectFiles.join(dir, PACKAGE), children = groups,
                    )
                }
            }
            return PanelNodes.section("dependencies", "Dependencies", nodes)
        }
        // Each resolved node carries key(dir) as its dependencyKey; graph and tree turn "." back
        // into "" to find the same folder.
        return PanelNodes.section("dependencies", "Dependencies", graphs.map { (dir, graph) ->
            BuildPanelNodeResponse(
                id = "resolved:${key(dir)}", label = name(dir, files), kind = "configuration",
                detail = listOfNotNull(dir.takeIf { it != project.dir }, DependencyTrees.summary(graph))
                    .joinToString(" · "),
                file = ProjectFiles.join(dir, PACKAGE), dependencyKey = key(dir),
            )
        })
    }

    private fun graph(dir: String, files: ProjectFiles): DependencyGraph? {
        val lock = lockOf(dir, files) ?: return null
        val text = files.read(lock) ?: return null
        // Lockfiles key importers by their path relative to the lockfile's folder.
        val scope = ProjectFiles.parent(lock)
        // Importer paths are relative to the lockfile's folder. A lock at "apps/pnpm-lock.yaml"
        // with dir "apps/web" gives "web", and a lock at the top gives "apps/web" unchanged.
        val importer = if (scope.isEmpty()) dir else dir.removePrefix(scope).removePrefix("/")
        return when (lock.substringAfterLast('/')) {
            BUN_LOCK -> BunLockGraph.graph(text, importer)
            // pnpm names the lockfile's own folder "." instead of "".
            PNPM_LOCK -> PnpmLockGraph.graph(text, importer.ifEmpty { "." })
            NPM_LOCK -> NpmLockGraph.graph(text, importer)
            else -> YarnLockGraph.graph(text, importer, own(dir, files), workspaces(scope, files)) { importer ->
                own(ProjectFiles.join(scope, importer), files)
            }
        }
    }

    /** The dependencies the manifest in [dir] declares, as the yarn graph takes them. */
    private fun own(dir: String, files: ProjectFiles): List<YarnLockGraph.Own> =
        (files.read(ProjectFiles.join(dir, PACKAGE))?.let(PackageJsonDependencies::read) ?: emptyList()).map {
            // Each declared entry's table is turned into a kind through
            // PackageJsonDependencies.KINDS.
            YarnLockGraph.Own(it.name, PackageJsonDependencies.KINDS[it.table], it.range)
        }

    /** The package folders under `scope`, keyed by package name. */
    private fun workspaces(scope: String, files: ProjectFiles): Map<String, String> = files.under(scope)
        .filter { it.endsWith("/$PACKAGE") && !SkippedFolders.skipped(it) }
        .mapNotNull { inside ->
            val dir = ProjectFiles.parent(inside)
            // A package without a readable name is skipped. If two packages share a name, toMap
            // keeps the later one.
            files.read(ProjectFiles.join(scope, inside))
                ?.let { runCatching { Json.mapper.readTree(it).get("name")?.asString() }.getOrNull() }
                ?.let { it to dir }
        }
        .toMap()

    /**
     * The nearest folder with any lockfile wins. Within one folder the order of LOCKS decides, so
     * package-lock.json beats pnpm-lock.yaml, yarn.lock and bun.lock.
     */
    private fun lockOf(dir: String, files: ProjectFiles): String? = files.upwards(dir)
        .firstNotNullOfOrNull { at -> LOCKS.map { ProjectFiles.join(at, it) }.firstOrNull(files::exists) }

    override fun graph(project: PanelProject, files: ProjectFiles, key: String): DependencyGraph? =
        graph(if (key == ".") "" else key, files)

    override fun tree(
        project: PanelProject,
        files: ProjectFiles,
        key: String,
        graph: DependencyGraph,
    ): List<BuildPanelNodeResponse> {
        val importer = if (key == ".") "" else key
        val manifest = ProjectFiles.join(importer, PACKAGE)
        // Line numbers come from the importer's own manifest.
        val lines = (files.read(manifest)?.let(PackageJsonDependencies::read) ?: emptyList()).associate { it.name to it.line }
        return DependencyTrees.expand(graph, key, "files") { name -> lines[name]?.let { DependencyTrees.Declared(manifest, it) } }
    }

    private fun key(dir: String): String = dir.ifEmpty { "." }

    /**
     * For the project folder "" the last segment is empty, so the name falls back to files.name.
     */
    private fun name(dir: String, files: ProjectFiles): String =
        files.read(ProjectFiles.join(dir, PACKAGE))
            ?.let { runCatching { Json.mapper.readTree(it).get("name")?.asString() }.getOrNull() }
            ?: dir.substringAfterLast('/').ifEmpty { files.name }

    /** Scripts declared in the manifest at [manifest]; `scopePrefix` is `""` at the root and `<dir>:` in a workspace package. */
    private fun scripts(
        manifest: String,
        dir: String,
        scopePrefix: String,
        files: ProjectFiles,
    ): List<BuildPanelNodeResponse> {
        val text = files.read(manifest) ?: return emptyList()
        // A missing, non-object or unparseable "scripts" value yields no script nodes.
        val scriptsNode: JsonNode = runCatching { Json.mapper.readTree(text).get("scripts") }.getOrNull()
            ?.takeIf { it.isObject } ?: return emptyList()
        // The manager is looked up once per manifest and used in every script's run command.
        val manager = toolchain.manager(manifest, files)
        val workspace = dir.substringAfterLast('/').ifEmpty { files.name }
        // Only string-valued scripts are kept, and at most the first 200 of them in manifest
        // order.
        return scriptsNode.properties().toList().filter { it.value.isString }.take(MAX_SCRIPTS).map { (script, body) ->
            BuildPanelNodeResponse(
                id = "script:$scopePrefix$script",
                label = script,
                kind = "script",
                detail = body.asString(),
                run = PanelNodes.run(
                    "$workspace: $script", dir, listOf(manager, "run", script), TOOLCHAIN,
                    env = mapOf("FORCE_COLOR" to "1"),
                ),
                file = manifest,
                line = JsonLines.lineOf(text, listOf("scripts", script)),
            )
        }
    }

    private companion object {
        const val PACKAGE: String = "package.json"
        const val NPM_LOCK: String = "package-lock.json"
        const val PNPM_LOCK: String = "pnpm-lock.yaml"
        const val BUN_LOCK: String = "bun.lock"
        const val YARN_LOCK: String = "yarn.lock"
        /**
         * This order sets which lockfile lockOf picks when one folder has several.
         */
        val LOCKS = listOf(NPM_LOCK, PNPM_LOCK, YARN_LOCK, BUN_LOCK)
        const val MAX_PACKAGES: Int = 300
        const val MAX_SCRIPTS: Int = 200
        const val TOOLCHAIN: String = "node"

        val MANAGERS: Set<String> = setOf("npm", "pnpm", "yarn", "bun", "npx")
    }
}
