package com.altatix.compiler.structure.panel

import com.altatix.client.response.BuildPanelNodeResponse
import com.altatix.client.response.DependencyNodeResponse
import com.altatix.client.response.RunConfigurationResponse
import com.altatix.compiler.structure.GradleModules
import com.altatix.projectmodel.ProjectFiles
import com.altatix.projectmodel.gradle.CatalogLibrary
import com.altatix.projectmodel.gradle.GradleDependencyStatements
import com.altatix.projectmodel.gradle.GradlePlugin
import com.altatix.projectmodel.gradle.GradleScript
import com.altatix.projectmodel.gradle.GradleScripts
import com.altatix.projectmodel.gradle.GradleVersionCatalog
import com.altatix.projectmodel.jvm.BuildWrappers

/**
 * The Gradle half of Build Panel: tasks, modules, declared dependencies and run configurations,
 * all read from the build scripts on disk.
 */
class GradlePanelReader : BuildPanelReader {
    override val kinds: Set<String> = setOf(TOOLCHAIN)

    /**
     * The Gradle wrapper script, when the project has one.
     */
    override fun layout(project: PanelProject, files: ProjectFiles): List<String> =
        listOf(ProjectFiles.join(project.dir, "gradlew")).filter(files::exists)

    override fun read(
        project: PanelProject,
        files: ProjectFiles,
        runners: List<RunConfigurationResponse>,
    ): List<BuildPanelNodeResponse> {
        val projects = projects(project, files)
        val guessed = guess(project, files, projects)

        // Sections that return null are left out. The rest keep this order.
        return listOfNotNull(
            // Tasks are guessed from the build scripts and convention plugins on disk.
            tasks(project, files, projects, guessed, source = "files"),
            modules(project, files, projects),
            dependencies(project, files, projects),
            PanelNodes.runners(project.dir, runners) { words ->
                words.firstOrNull() == TOOLCHAIN || words.any { it == "gradlew" }
            },
        )
    }

    /**
     * Every project in the build: the root first, then the modules found on disk together with every
     * intermediate project between a module and the root, sorted by path.
     */
    internal fun projects(project: PanelProject, files: ProjectFiles): List<GradleProject> {
        val root = GradleProject(":", project.dir, buildFile(project.dir, files))

        val modules = GradleModules.of(files.root, files.files, project.dir).map { module ->
            GradleProject(
                module.path,
                module.dir,
                buildFile(module.dir, files),
                module.application,
            )
        }

        // The true set of paths is every one of these plus every intermediate ancestor.
        val known = modules.associateBy { it.path }
        // Walk each module's ancestors up to, but not including, the root. For example,
        // ":app:core:db" yields ":app:core" and ":app". Ancestors that are already modules are
        // skipped. The rest get a directory built from the path (":app:core" becomes app/core
        // under the project) and no build script.
        val between = modules
            .flatMap { module ->
                generateSequence(module.parent) { GradleProject.parentOf(it) }.takeWhile { it != ":" }
            }
            .distinct()
            .filterNot(known::containsKey)
            .map { path ->
                GradleProject(
                    path,
                    ProjectFiles.join(project.dir, path.removePrefix(":").replace(':', '/')),
                    build = null,
                )
            }

        // The root is kept first outside the sort. The later steps take projects.first() as the
        // root script and drop(1) to skip it, so nothing may be put in front of it.
        return listOf(root) + (modules + between).sortedBy { it.path }
    }

    /**
     * Every project with the tasks its plugins provide, overlaid with the tasks its own script
     * registers.
     */
    internal fun guess(
        project: PanelProject,
        files: ProjectFiles,
        projects: List<GradleProject>,
    ): Map<String, List<GradleTask>> {
        val aliases = GradleVersionCatalog.plugins(files.read(ProjectFiles.join(project.dir, CATALOG)))
        val conventions = conventions(project.dir, files)

        // One read per script. Plugin resolution follows convention ids into other scripts and the
        // root script is consulted for every project, so the same file is asked for more than once.
        val parsed = HashMap<String, GradleScript>()
        // A missing or unreadable script is cached as an empty GradleScript too, so it is not
        // asked for again.
        val script: (String) -> GradleScript = { path ->
            parsed.getOrPut(path) {
                files.read(path)?.let { GradleScripts.parse(path, it) } ?: GradleScript()
            }
        }

        /**
         * What a set of plugin references resolves to: catalog aliases mapped, convention plugins
         * followed into the ids they apply in turn. Ids already being resolved are not followed again.
         */
        fun resolve(
            aliases: Map<String, String>,
            conventions: Map<String, String>,
            script: (String) -> GradleScript,
            plugins: List<GradlePlugin>,
            seen: Set<String> = emptySet(),
        ): Set<String> = plugins.flatMap { plugin ->
            val id = if (plugin.alias) aliases[plugin.id] ?: plugin.id else plugin.id
            // The seen set holds only the ids on the current chain, so a convention that applies
            // itself, directly or through others, stops here instead of recursing forever. The id
            // is still listed even when it is not followed again.
            val convention = conventions[id]?.takeIf { id !in seen }
            listOf(id) + if (convention != null) {
                resolve(aliases, conventions, script, script(convention).plugins, seen + id)
            } else {
                emptySet()
            }
        }.toSet()

        // A root without a build script contributes no plugins.
        val top = projects.first().build?.let(script) ?: GradleScript()

        // Plugins the root script applies to its subprojects.
        val below = resolve(aliases, conventions, script, top.forSubprojects + top.forAll)

        return projects.associate { module ->
            val own = module.build?.let(script) ?: GradleScript()
            val root = module.path == ":"
            // The root gets its own plugins plus the ones applied to all projects. Every other
            // project gets the subproject and all-project plugins from the root, plus its own.
            val plugins = if (root) {
                resolve(aliases, conventions, script, top.plugins + top.forAll)
            } else {
                below + resolve(aliases, conventions, script, own.plugins)
            }
            // Insertion order keeps the catalog's order. A later task with the same name replaces
            // an earlier one.
            val tasks = LinkedHashMap<String, GradleTask>()
            for (task in GradleTaskCatalog.tasks(
                plugins,
                root,
                module.build?.endsWith(".kts") == true,
            )) {
                tasks[task.name] = task
            }
            // Tasks the script registers itself replace the guessed ones, keeping the guessed
            // description when the script gives none.
            for (registered in own.tasks) {
                // A missing group falls into OTHER. Groups are lowercased so that groups differing
                // only by case merge.
                tasks[registered.name] = GradleTask(
                    registered.name,
                    registered.group?.lowercase() ?: OTHER,
                    registered.description ?: tasks[registered.name]?.description,
                    module.build,
                    registered.line,
                )
            }
            module.path to tasks.values.toList()
        }
    }

    internal fun tasks(
        project: PanelProject,
        files: ProjectFiles,
        projects: List<GradleProject>,
        byPath: Map<String, List<GradleTask>>,
        source: String,
    ): BuildPanelNodeResponse? {
        val wrapper = BuildWrappers.gradle(project.dir, files)
        // The task map's keys are passed as extra paths, so any path with tasks gets a node.
        // keepEmpty shows every project even when no task was found.
        return byModule("tasks", "Tasks", "tasks", projects, byPath.keys, source, keepEmpty = true) { path ->
            val module = if (path == ":") project.name else path.substringAfterLast(':')
            (byPath[path] ?: emptyList())
                .groupBy { it.group }
                .toSortedMap(PanelNodes.GROUPS)
                .map { (group, tasks) ->
                    BuildPanelNodeResponse(
                        id = "tasks/$path/$group",
                        label = group,
                        kind = "group",
                        source = source,
                        children = tasks.sortedBy { it.name }.map { task ->
                            val target = GradleProject.task(path, task.name)
                            // Root tasks get an id of the form ":name"; others use the full task
                            // path.
                            BuildPanelNodeResponse(
                                id = "task:" + (if (path == ":") ":${task.name}" else target),
                                label = task.name,
                                kind = "task",
                                detail = task.description,
                                run = PanelNodes.run(
                                    "$module: ${task.name}",
                                    project.dir,
                                    listOf(wrapper, target, "--no-daemon"),
                                    TOOLCHAIN,
                                ),
                                file = task.file,
                                line = task.line,
                                source = source,
                            )
                        },
                    )
                }
        }
    }

    private fun modules(
        project: PanelProject,
        files: ProjectFiles,
        projects: List<GradleProject>,
    ): BuildPanelNodeResponse? {
        // Child projects by parent path; the root itself is not listed.
        val children = projects.drop(1).groupBy { it.parent }

        // buildSrc is listed after the modules as build logic when it has a build script.
        val buildSrc = buildFile(ProjectFiles.join(project.dir, "buildSrc"), files)?.let { script ->
            BuildPanelNodeResponse(
                id = "module:buildSrc",
                label = "buildSrc",
                kind = "module",
                detail = "build logic",
                file = script,
            )
        }

        fun node(module: GradleProject): BuildPanelNodeResponse = BuildPanelNodeResponse(
            id = "module:${module.path}",
            label = module.name,
            kind = "module",
            detail = if (module.application) APPLICATION else null,
            file = module.build,
            children = (children[module.path] ?: emptyList()).map(::node),
        )

        // buildSrc always comes after the top-level modules.
        return PanelNodes.section("modules", "Modules", (children[":"] ?: emptyList()).map(::node) + listOfNotNull(buildSrc))
    }

    internal fun dependencies(
        project: PanelProject,
        files: ProjectFiles,
        projects: List<GradleProject>,
    ): BuildPanelNodeResponse? {
        val catalog = GradleVersionCatalog.byAccessor(
            GradleVersionCatalog.librariesOrEmpty(files.read(ProjectFiles.join(project.dir, CATALOG))),
        )
        val all = projects.associate { it.path to declared(it, files, catalog) }
        // No extra paths here. Projects that declare nothing, and have no children that do, are
        // left out.
        return byModule("dependencies", "Dependencies", "dependencies", projects, emptyList(), "files", keepEmpty = false) { path ->
            val declared = all[path] ?: emptyList()
            declared
                .groupBy { it.first }
                .toSortedMap(CONFIGURATIONS)
                .map { (configuration, declared) ->
                    BuildPanelNodeResponse(
                        id = "dependencies/$path/$configuration",
                        label = configuration,
                        kind = "group",
                        detail = declared.size.toString(),
                        children = declared.map { it.second },
                    )
                }
        }
    }

    /**
     * A section with one node per project path, each holding what [own] gives for that path followed
     * by its child projects. The root's own nodes sit directly in the section. A project with nothing
     * to show and no children is dropped unless [keepEmpty].
     */
    internal fun byModule(
        id: String,
        label: String,
        prefix: String,
        projects: List<GradleProject>,
        paths: Collection<String>,
        source: String,
        keepEmpty: Boolean,
        own: (String) -> List<BuildPanelNodeResponse>,
    ): BuildPanelNodeResponse? {
        val known = projects.associateBy { it.path }
        // Every path plus all of its ancestors, deduplicated and sorted, so each node can find its
        // children by parent path. Grouping keeps that sorted order within each parent.
        val all = (projects.map(GradleProject::path) + paths)
            .flatMap { path -> generateSequence(path) { GradleProject.parentOf(it) } }
            .toSortedSet()
        val childPaths = all.groupBy(GradleProject::parentOf)

        fun node(path: String): BuildPanelNodeResponse? {
            // Children are built before the project's own nodes are checked. Without keepEmpty, an
            // empty leaf is dropped, and then so is a parent whose children were all dropped.
            val children = (childPaths[path] ?: emptyList()).mapNotNull(::node)
            val owns = own(path)
            if (!keepEmpty && owns.isEmpty() && children.isEmpty()) return null

            return BuildPanelNodeResponse(
                id = "$prefix/$path",
                label = path.substringAfterLast(':'),
                kind = "module",
                detail = known[path]?.takeIf { it.application }?.let { APPLICATION },
                file = known[path]?.build,
                source = source,
                children = owns + children,
            )
        }

        // The root's own nodes sit directly in the section, ahead of the top-level projects.
        return PanelNodes.section(id, label, own(":") + (childPaths[":"] ?: emptyList()).mapNotNull(::node), source = source)
    }

    /**
     * The dependencies a module's build script declares, each paired with its configuration.
     */
    private fun declared(
        module: GradleProject,
        files: ProjectFiles,
        catalog: Map<String, CatalogLibrary>,
    ): List<Pair<String, BuildPanelNodeResponse>> {
        // A project without a build script, or one whose script cannot be read, declares nothing.
        val build = module.build ?: return emptyList()
        val text = files.read(build) ?: return emptyList()

        return GradleDependencyStatements.read(build, text).map { statement ->
            val library = statement.accessor?.let { catalog[it.lowercase()] }
            // The name falls back in this order: coordinate, catalog module, project path, raw
            // accessor, unread text, and finally an empty string.
            val name = statement.coordinate ?: library?.module ?: statement.project ?: statement.accessor ?: statement.unread.orEmpty()
            // A version written in the statement wins over the catalog's.
            val version = statement.version ?: library?.version

            // Only a statement read in full, and found in the catalog when it uses an accessor,
            // carries dependency details; an accessor missing from the catalog says so instead.
            BuildPanelNodeResponse(
                id = "dependency:$build:${statement.line}:$name",
                label = name,
                kind = "dependency",
                detail = version
                    ?: statement.accessor?.takeIf { library == null }?.let { "not in the catalog" },
                file = build,
                line = statement.line,
                dependency = if (statement.unread == null && (statement.accessor == null || library != null)) {
                    DependencyNodeResponse(
                        name,
                        if (statement.project != null) "project" else "library",
                        version,
                        scope = statement.configuration,
                    )
                } else {
                    null
                },
            ).let { node -> statement.configuration to node }
        }
    }

    /**
     * Convention plugin scripts under `buildSrc/src/main`, keyed by the plugin id their file name gives.
     */
    private fun conventions(
        dir: String,
        files: ProjectFiles,
    ): Map<String, String> = files.under(ProjectFiles.join(dir, "buildSrc/src/main"))
        .filter { it.endsWith(".gradle.kts") || it.endsWith(".gradle") }
        .associate {
            // Only the file name is used, so nested folders do not change the id. For example,
            // "java-conventions.gradle.kts" loses ".kts" and then ".gradle", giving
            // "java-conventions". When two files share a name, the later one in the listing wins.
            it.substringAfterLast('/').removeSuffix(".kts").removeSuffix(".gradle") to
                ProjectFiles.join(ProjectFiles.join(dir, "buildSrc/src/main"), it)
        }

    private fun buildFile(
        dir: String,
        files: ProjectFiles,
    ): String? = BUILD.map { ProjectFiles.join(dir, it) }.firstOrNull(files::exists)

    companion object {
        const val TOOLCHAIN = "gradle"
        const val CATALOG = "gradle/libs.versions.toml"
        const val APPLICATION = "application"
        const val OTHER = "other"

        /** Build script names, in the order they are looked for. */
        val BUILD = listOf("build.gradle.kts", "build.gradle")

        /**
         * Order of configuration groups: the common ones first, in the listed order, then the rest
         * alphabetically.
         */
        val CONFIGURATIONS = compareBy<String> {
            // Listed configurations rank by position. Any other configuration ranks last and is
            // then ordered alphabetically, so "kapt" comes after "testRuntimeOnly".
            listOf(
                "api",
                "implementation",
                "compileOnly",
                "runtimeOnly",
                "testImplementation",
                "testRuntimeOnly",
            ).indexOf(it).let { rank -> if (rank < 0) Int.MAX_VALUE else rank }
        }.thenBy { it }
    }
}
