/*
 * Builds the Gradle build panel: one command runs `tasks --all` and, when the init script can be
 * written, a dependency-tree task too. The same output is parsed into task nodes and into
 * per-module classpath nodes. Task declarations guessed from build scripts give the listed tasks
 * their file and line. Each resolved configuration graph is keyed by project path and
 * configuration name joined by SEPARATOR, and tree splits that key back to find the module's build
 * script.
 */
package com.altatix.compiler.structure.panel

import com.altatix.client.request.RunConfigurationRequest
import com.altatix.client.response.BuildPanelNodeResponse
import com.altatix.compiler.structure.dependency.DependencyGraph
import com.altatix.compiler.structure.dependency.DependencyTrees
import com.altatix.compiler.structure.dependency.GradleDependencyReport
import com.altatix.projectmodel.ProjectFiles
import com.altatix.projectmodel.SkippedFolders
import com.altatix.projectmodel.gradle.GradleDependencyStatements
import com.altatix.projectmodel.gradle.GradleVersionCatalog
import com.altatix.projectmodel.jvm.BuildWrappers

import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption

class GradleTasksSync(
    private val reader: GradlePanelReader = GradlePanelReader(),
    private val scripts: Path = Path.of(System.getProperty("java.io.tmpdir"), "wtfcode-build-panels"),
) : BuildPanelSync {
    override val kinds = setOf("gradle")

    /**
     * The init script and `appDependencyTree` are added only when script() returns a path. If it
     * returns null, the command still runs `tasks --all` alone.
     */
    override fun command(project: PanelProject, files: ProjectFiles): RunConfigurationRequest =
        PanelNodes.run(
            "Sync ${project.name}",
            project.dir,
            listOf(BuildWrappers.gradle(project.dir, files), "tasks", "--all") +
                script()?.let { listOf("appDependencyTree", "--init-script", it.toString()) }
                    .orEmpty() +
                "--console=plain" +
                "--no-daemon",
            "gradle",
        )

    /**
     * Settings and build scripts match at any depth. The version catalog and gradle.properties
     * match only at exactly those relative paths. Any .gradle or .gradle.kts file under a
     * top-level buildSrc also matches. Paths in skipped folders are excluded, and results are
     * joined onto project.dir and sorted.
     */
    override fun manifests(project: PanelProject, files: ProjectFiles): List<String> =
        files.under(project.dir).filter { path ->
            val name = path.substringAfterLast('/')
            val parts = path.split('/')
            !SkippedFolders.skipped(path) &&
                (
                    name in SCRIPTS ||
                        path == "gradle/libs.versions.toml" ||
                        path == "gradle.properties" ||
                        parts.firstOrNull() == "buildSrc" &&
                        (name.endsWith(".gradle.kts") || name.endsWith(".gradle"))
                )
        }.map { ProjectFiles.join(project.dir, it) }.sorted()

    override fun read(
        project: PanelProject,
        files: ProjectFiles,
        output: String,
    ): List<BuildPanelNodeResponse> {
        // The injected `appDependencyTree` task is removed so it is not shown as a project task.
        // Projects left with no tasks are dropped, and if none remain no nodes are built.
        val listed = GradleTaskReport.parse(output)
            .mapValues { (_, tasks) -> tasks.filter { it.name != "appDependencyTree" } }
            .filterValues { it.isNotEmpty() }
        if (listed.isEmpty()) return emptyList()
        val projects = reader.projects(project, files)
        val guessed = reader.guess(project, files, projects)
        // Only guesses that carry a line are kept, keyed by (project path, task name). If a key
        // repeats, toMap keeps the last guess.
        val declared = guessed.flatMap { (path, tasks) ->
            tasks.mapNotNull { task -> task.line?.let { (path to task.name) to task } }
        }.toMap()
        val byPath = listed.mapValues { (path, tasks) ->
            tasks.map { task ->
                declared[path to task.name]?.let {
                    // A listed task keeps its own fields and takes only file and line from the
                    // guess. Tasks with no matching guess pass through unchanged.
                    task.copy(file = it.file, line = it.line)
                } ?: task
            }
        }
        val tasks = reader.tasks(project, files, projects, byPath, "sync")
        val classpaths = GradleDependencyReport.parse(output)
        // listOfNotNull drops the dependencies node when the output held no dependency report.
        return listOfNotNull(
            tasks,
            dependencies(projects, classpaths),
        )
    }

    override fun graphs(
        project: PanelProject,
        files: ProjectFiles,
        output: String,
    ): Map<String, DependencyGraph> =
        GradleDependencyReport.parse(output).flatMap { (path, classpaths) ->
            classpaths.map { (configuration, graph) -> key(path, configuration) to graph }
        }.toMap()

    override fun tree(
        project: PanelProject,
        files: ProjectFiles,
        key: String,
        graph: DependencyGraph,
    ): List<BuildPanelNodeResponse> {
        // key(":app", "runtimeClasspath") gives ":app|runtimeClasspath", so this yields ":app".
        val path = key.substringBefore(SEPARATOR)
        // If no module has this path, or its build script cannot be read, the tree is expanded
        // without declaration links.
        val build = reader.projects(project, files).firstOrNull { it.path == path }?.build
            ?: return DependencyTrees.expand(graph, key)
        val text = files.read(build) ?: return DependencyTrees.expand(graph, key)
        // Catalog entries are looked up by lowercased accessor name.
        val catalog = GradleVersionCatalog.byAccessor(
            GradleVersionCatalog.librariesOrEmpty(files.read(ProjectFiles.join(project.dir, "gradle/libs.versions.toml"))),
        )
        val lines = GradleDependencyStatements.read(build, text).mapNotNull {
            // A literal coordinate wins, then a project reference, then the module of a catalog
            // accessor. Statements resolving to none of these are dropped.
            val coordinate = it.coordinate ?: it.project ?: it.accessor?.let { name ->
                catalog[name.lowercase()]?.module
            }
            coordinate?.let { name -> name to it.line }
        }.toMap()
        return DependencyTrees.expand(graph, key) { coordinate ->
            lines[coordinate]?.let { DependencyTrees.Declared(build, it) }
        }
    }

    private fun dependencies(
        projects: List<GradleProject>,
        resolved: Map<String, Map<String, DependencyGraph>>,
    ): BuildPanelNodeResponse? {
        // Returning null here lets read omit the node entirely.
        if (resolved.isEmpty()) return null
        val builds = projects.associate { it.path to it.build }
        return reader.byModule("dependencies", "Dependencies", "dependencies", projects, resolved.keys, "sync", false) { path ->
            resolved[path].orEmpty().entries.sortedBy { CLASSPATHS.indexOf(it.key).let { order -> if (order < 0) CLASSPATHS.size else order } }.map { (name, graph) ->
                BuildPanelNodeResponse(
                    id = "classpath:${key(path, name)}",
                    label = name,
                    kind = "configuration",
                    detail = DependencyTrees.summary(graph),
                    source = "sync",
                    dependencyKey = key(path, name),
                    file = builds[path],
                )
            }
        }
    }

    /**
     * The script is written to a temp file and then moved atomically over the target. Any reader
     * of the target sees either the old or the new whole file. On IOException it returns null, so
     * the command runs without the dependency task.
     */
    private fun script(): Path? {
        var temp: Path? = null
        try {
            Files.createDirectories(scripts)
            val target = scripts.resolve(SCRIPT)
            temp = Files.createTempFile(scripts, "dependency-tree", ".tmp")
            Files.writeString(temp, TEXT)
            Files.move(
                temp,
                target,
                StandardCopyOption.REPLACE_EXISTING,
                StandardCopyOption.ATOMIC_MOVE,
            )
            return target
        } catch (error: IOException) {
            // A temp file left by a failed write or move is removed.
            temp?.toFile()?.delete()
            System.err.println(
                "Build panels: Sync's dependency script could not be written to $scripts. " +
                    "${error::class.simpleName}: ${error.message}",
            )
            return null
        }
    }

    private companion object {
        val SCRIPTS = setOf(
            "settings.gradle",
            "settings.gradle.kts",
            "build.gradle",
            "build.gradle.kts",
        )
        const val SCRIPT = "dependency-tree.init.gradle"
        /**
         * The script text is read once, on first use, from a resource with this name beside the
         * class.
         */
        val TEXT by lazy {
            GradleTasksSync::class.java.getResourceAsStream(SCRIPT)!!.use {
                it.readBytes().toString(Charsets.UTF_8)
            }
        }

        const val SEPARATOR = "|"
        val CLASSPATHS = listOf(
            "compileClasspath",
            "runtimeClasspath",
            "testCompileClasspath",
            "testRuntimeClasspath",
        )

        /**
         * The same key format is used by graphs, by the classpath nodes' dependencyKey, and by
         * tree.
         */
        fun key(path: String, configuration: String) = "$path$SEPARATOR$configuration"
    }
}
