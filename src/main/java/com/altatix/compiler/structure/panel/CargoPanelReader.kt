package com.altatix.compiler.structure.panel

import com.altatix.client.response.BuildPanelNodeResponse
import com.altatix.client.response.RunConfigurationResponse
import com.altatix.compiler.structure.dependency.CargoLockGraph
import com.altatix.compiler.structure.dependency.DependencyGraph
import com.altatix.compiler.structure.dependency.DependencyTrees
import com.altatix.projectmodel.ProjectFiles
import com.altatix.projectmodel.SkippedFolders
import tools.jackson.databind.JsonNode
import tools.jackson.dataformat.toml.TomlMapper

/**
 * The Cargo reader for the build panel.
 *
 * It shows the project's tasks, the targets of every crate (binaries, libraries, tests, examples,
 * benches and the build script), features and profiles, dependencies and runners, all read from
 * `Cargo.toml` and `Cargo.lock`.
 */
class CargoPanelReader : BuildPanelReader {
    override val kinds = setOf(TOOLCHAIN)

    override fun read(project: PanelProject, files: ProjectFiles, runners: List<RunConfigurationResponse>) =
        crates(project, files).let { crates ->
            val tree = tree(project, crates, "files")
            buildList {
                // The order sets the section order: Tasks, then Targets and Crates, then Features,
                // Dependencies and runners.
                addAll(listOfNotNull(tasks(project, files)))
                addAll(tree)
                addAll(
                    listOfNotNull(
                        features(project, crates, files),
                        dependencies(crates, files),
                        PanelNodes.runners(project.dir, runners) { it.firstOrNull() == TOOLCHAIN },
                    ),
                )
            }
        }

    /**
     * The project's tasks: the Makefile and Justfile groups first, then the fixed Cargo set.
     */
    private fun tasks(project: PanelProject, files: ProjectFiles): BuildPanelNodeResponse? {
        val groups = listOfNotNull(
            MakefileTasks.group(project, files),
            JustfileTasks.group(project, files),
        )
        val cargo = TASKS.map { (label, args) ->
            BuildPanelNodeResponse(
                id = "task:$label",
                label = label,
                kind = "task",
                detail = (listOf(TOOLCHAIN) + args).joinToString(" "),
                run = PanelNodes.run(
                    name = "${project.name}: $TOOLCHAIN $label",
                    dir = project.dir,
                    command = listOf(TOOLCHAIN) + args,
                    toolchain = TOOLCHAIN,
                    env = ENV,
                ),
            )
        }
        return PanelNodes.section("tasks", "Tasks", groups + cargo)
    }

    override fun inputs(project: PanelProject, files: ProjectFiles): List<String> {
        val paths = buildList {
            add(project.manifest)
            val crates = crates(project, files)
            for (crate in crates) add(crate.manifest)
            // Each lock file and the workspace manifest beside it, which is read when resolving
            // the dependencies a crate asks for.
            for (lock in crates.mapNotNull { lockOf(it, files) }.distinct()) {
                add(lock)
                // This must match the workspace manifest `asked` reads, so a change to that file
                // is tracked.
                add(ProjectFiles.join(ProjectFiles.parent(lock), MANIFEST))
            }
            // The Makefile and Justfile feed the Tasks group.
            addAll(listOfNotNull(MakefileTasks.file(project, files), JustfileTasks.file(project, files)))
        }
        // A member manifest, the root manifest and the manifest beside a lock can be the same
        // file, so each path is listed once.
        return paths.distinct()
    }

    override fun layout(project: PanelProject, files: ProjectFiles) =
        // The task names of the Makefile and the Justfile.
        MakefileTasks.names(project) + JustfileTasks.names(project)

    /**
     * The Features section: the Cargo profiles and each crate's features, or `null` when there is
     * nothing beyond the built-in profiles.
     */
    private fun features(project: PanelProject, crates: List<CargoCrate>, files: ProjectFiles): BuildPanelNodeResponse? {
        val withFeatures = crates.mapNotNull { crate ->
            files.read(crate.manifest)?.let { text -> CargoFeatures.features(crate, text) }
                ?.takeIf { it.isNotEmpty() }
                ?.let { crate to it }
        }
        // Read once, used for the check below and for the profiles group.
        val profiles = CargoFeatures.profiles(project.manifest, files.read(project.manifest))
        // Without any crate features and with only the built-in profiles there is nothing to show.
        if (withFeatures.isEmpty() && profiles.size <= CargoFeatures.BUILT_IN_COUNT) return null
        // A single package is its own root, so its features sit at the section's top; a workspace
        // groups per package.
        val children = if (crates.size == 1) withFeatures.singleOrNull()?.second.orEmpty() else withFeatures.map { (crate, nodes) ->
            BuildPanelNodeResponse(
                id = "features:${crate.dir}",
                label = crate.name,
                kind = "package",
                detail = crate.dir.takeIf { it.isNotEmpty() },
                file = crate.manifest,
                children = nodes,
            )
        }
        // The profiles group sits before the crates' own rows.
        val profileGroup = BuildPanelNodeResponse(
            id = "profiles",
            label = "Profiles",
            kind = "group",
            detail = profiles.size.toString(),
            file = project.manifest,
            children = profiles,
        )
        return PanelNodes.section("features", "Features", listOf(profileGroup) + children)
    }

    /**
     * The Dependencies section: the lock file graph of each crate that has one, otherwise the
     * dependency groups each manifest declares.
     */
    private fun dependencies(crates: List<CargoCrate>, files: ProjectFiles): BuildPanelNodeResponse? {
        val locked = crates.mapNotNull { crate -> graph(crate, files)?.let { crate to it } }
        // If any crate has a lock graph, only the locked crates are listed, and crates without one
        // are left out. The declared groups below are used only when no crate has a graph.
        if (locked.isNotEmpty()) {
            val children = locked.map { (crate, graph) ->
                BuildPanelNodeResponse(
                    id = "resolved:${keyOf(crate)}",
                    label = crate.name,
                    kind = "configuration",
                    detail = listOfNotNull(
                        crate.dir.takeIf { crates.size > 1 && it.isNotEmpty() },
                        DependencyTrees.summary(graph),
                    ).joinToString(" · "),
                    file = crate.manifest,
                    // The key the crate's graph is selected by.
                    dependencyKey = keyOf(crate),
                )
            }
            return PanelNodes.section("dependencies", "Dependencies", children)
        }
        val withGroups = crates.mapNotNull { crate ->
            files.read(crate.manifest)?.let { text -> CargoDependencies.groups(crate.manifest, text) }
                ?.takeIf { it.isNotEmpty() }
                ?.let { crate to it }
        }
        // A single package is its own root, so its groups sit at the section's top, like features.
        val children = if (crates.size == 1) withGroups.singleOrNull()?.second.orEmpty() else withGroups.map { (crate, groups) ->
            BuildPanelNodeResponse(
                id = "dependencies:${crate.dir}",
                label = crate.name,
                kind = "package",
                detail = crate.dir.takeIf { it.isNotEmpty() },
                file = crate.manifest,
                children = groups,
            )
        }
        return PanelNodes.section("dependencies", "Dependencies", children)
    }

    /**
     * The graph of this [crate] resolved from its lock file, or `null` when there is no readable
     * lock file or it yields no graph.
     */
    private fun graph(crate: CargoCrate, files: ProjectFiles): DependencyGraph? {
        val lock = lockOf(crate, files) ?: return null
        val text = files.read(lock) ?: return null
        // The graph takes only the asked entry; the line number is used later, when `tree` marks
        // where a dependency is declared.
        return CargoLockGraph.graph(text, crate.name, asked(crate, lock, files).mapValues { it.value.first })
    }

    /**
     * Each dependency the manifest of [crate] asks for, keyed by name, read together with the
     * workspace manifest beside [lock].
     */
    private fun asked(
        crate: CargoCrate,
        lock: String,
        files: ProjectFiles,
    ): Map<String, Pair<CargoLockGraph.Asked, Int?>> {
        // An unreadable manifest asks for nothing; the graph is still built from the lock alone.
        val manifest = files.read(crate.manifest) ?: return emptyMap<String, Pair<CargoLockGraph.Asked, Int?>>()
        return CargoDependencies.asked(manifest, files.read(ProjectFiles.join(ProjectFiles.parent(lock), MANIFEST)))
    }

    /**
     * The nearest lock file at or above the folder of [crate]; a workspace member shares the one of
     * its workspace root.
     */
    private fun lockOf(crate: CargoCrate, files: ProjectFiles) = files.upwards(crate.dir)
        .map { ProjectFiles.join(it, LOCK) }
        .firstOrNull { lock -> files.exists(lock) }

    override fun graph(project: PanelProject, files: ProjectFiles, key: String): DependencyGraph? =
        crates(project, files).firstOrNull { keyOf(it) == key }?.let { graph(it, files) }

    /**
     * Expands [graph] for the crate selected by [key], marking each dependency with where the
     * crate's manifest declares it.
     */
    override fun tree(
        project: PanelProject,
        files: ProjectFiles,
        key: String,
        graph: DependencyGraph,
    ): List<BuildPanelNodeResponse> {
        val crate = crates(project, files).firstOrNull { keyOf(it) == key }
            ?: return super.tree(project, files, key, graph)
        // Without a lock file no dependency is marked with where it is declared.
        val lines = lockOf(crate, files)?.let { asked(crate, it, files) }.orEmpty()
        return DependencyTrees.expand(graph, key, "files") { name ->
            lines[name]?.let { DependencyTrees.Declared(crate.manifest, it.second) }
        }
    }

    /** The key a crate's graph is selected by: its folder, or `.` for the project root. */
    private fun keyOf(crate: CargoCrate) = crate.dir.ifEmpty { "." }

    /** The root crate first, then every `Cargo.toml` in the project up to [MAX_CRATES]. */
    internal fun crates(project: PanelProject, files: ProjectFiles): List<CargoCrate> {
        val manifests = listOf(ProjectFiles.join(project.dir, MANIFEST)) + files.under(project.dir)
            .filter { it.endsWith("/$MANIFEST") && !SkippedFolders.skipped(it) }
            .sorted()
            .take(MAX_CRATES)
            .map { ProjectFiles.join(project.dir, it) }
        // `distinct` keeps the first occurrence, so the root stays first. A manifest that cannot
        // be read or has no package name drops out here.
        return manifests.distinct().mapNotNull { crate(it, files) }
    }

    private fun crate(manifest: String, files: ProjectFiles): CargoCrate? {
        val text = files.read(manifest) ?: return null
        // A manifest that does not parse as TOML, or has no package name, yields no crate.
        val document = runCatching { TOML.readTree(text) }.getOrNull() ?: return null
        val name = document.path("package").path("name").asString()?.takeIf { it.isNotBlank() } ?: return null
        val dir = ProjectFiles.parent(manifest)
        val own = files.under(dir).toSet()
        fun at(relative: String): String = ProjectFiles.join(dir, relative)
        val targets = mutableListOf<CargoTarget>()

        val lib = document.path("lib")
        val libPath = lib.path("path").asString()?.takeIf { it.isNotBlank() }
            ?: "src/lib.rs".takeIf { it in own }
        // There is a lib target when `[lib]` names a path, when `src/lib.rs` exists, or when a
        // `[lib]` table is present at all; in the last case it may have no file.
        if (libPath != null || lib.isObject) {
            val kind = if (lib.path("proc-macro").asBoolean(false)) "proc-macro" else "lib"
            // The default lib name swaps dashes for underscores: `my-crate` becomes `my_crate`.
            val libName = lib.path("name").asString()?.takeIf { it.isNotBlank() } ?: name.replace('-', '_')
            targets += CargoTarget(kind, libName, libPath?.let(::at))
        }
        // A bin is a name mapped to its entry file. `src/main.rs` makes the package's own name a bin;
        // an explicit `[[bin]]` without a path keeps the file already known for its name.
        // Conventional `src/bin/` files join afterwards, an explicit name taking precedence.
        val bins = mutableMapOf<String, String?>()
        // The bin takes the package name as written, dashes kept, unlike the lib name.
        if ("src/main.rs" in own) bins[name] = at("src/main.rs")
        for (bin in document.path("bin").let { node -> if (node.isArray) node.toList() else emptyList<JsonNode>() }) {
            val binName = bin.path("name").asString()?.takeIf { it.isNotBlank() } ?: continue
            val binPath = bin.path("path").asString()?.takeIf { it.isNotBlank() }
            // An explicit path always wins. A `[[bin]]` with no path keeps the `src/main.rs` file
            // already mapped to its name, and if no file is known the entry holds `null`, so the
            // target shows with no file.
            bins[binName] = binPath?.let(::at) ?: bins[binName]
        }
        // Conventional `src/bin/`, `tests/`, `examples/` and `benches/` files, one target per name.
        val discovery = listOf("bin" to "src/bin", "test" to "tests", "example" to "examples", "bench" to "benches")
        for ((kind, folder) in discovery) {
            val found = own.mapNotNull { path ->
                conventional(folder, path)?.let { it to at(path) }
            }.sortedBy { it.first }.distinctBy { it.first }
            // Tests, examples and benches come only from their folders; `[[test]]`, `[[example]]`
            // and `[[bench]]` tables are not read.
            if (kind != "bin") targets += found.map { (name, file) -> CargoTarget(kind, name, file) }
            else found.forEach { (name, file) -> bins.putIfAbsent(name, file) }
        }

        for ((binName, file) in bins) targets += CargoTarget("bin", binName, file)
        // The build script is found only as `build.rs` at the crate root.
        if ("build.rs" in own) targets += CargoTarget("custom-build", "build-script-build", at("build.rs"))
        return CargoCrate(name, dir, manifest, targets)
    }

    /**
     * The target name a convention path declares: a direct `.rs` source is its file name without the
     * extension, and a direct subfolder holding a `main.rs` is the subfolder's name.
     */
    private fun conventional(folder: String, path: String): String? {
        // Paths outside [folder] come back unchanged from `removePrefix` and are rejected here.
        // For "src/bin": `src/bin/tool.rs` gives `tool`, `src/bin/tool/main.rs` gives `tool`, and
        // `src/bin/tool/util.rs` and `src/bin/a/b/main.rs` give nothing.
        val rest = path.removePrefix("$folder/").takeIf { it != path } ?: return null
        return when {
            // A source file directly in the folder.
            !rest.contains('/') && rest.endsWith(".rs") -> rest.removeSuffix(".rs")
            // One level deep only.
            rest.count { it == '/' } == 1 && rest.endsWith("/main.rs") -> rest.substringBefore('/')
            else -> null
        }
    }

    /**
     * The root crate's targets grouped by kind, then every other crate with its own targets.
     */
    internal fun tree(project: PanelProject, crates: List<CargoCrate>, origin: String): List<BuildPanelNodeResponse> {
        val root = crates.firstOrNull { it.dir == project.dir }
        // The identity check drops only the root instance. With no root crate nothing is dropped,
        // and every crate is listed as a member.
        val members = crates.filterNot { it === root }.sortedBy { it.dir }
        return listOfNotNull(
            root?.let {
                PanelNodes.section("targets", "Targets", kinds(it, origin), source = origin)
            },
            // Each member is labelled by its name, with its folder beside it.
            PanelNodes.section(
                "crates",
                "Crates",
                members.map { crate ->
                    BuildPanelNodeResponse(
                        id = "crate:${crate.dir}",
                        label = crate.name,
                        kind = "package",
                        detail = crate.dir,
                        file = crate.manifest,
                        source = origin,
                        children = kinds(crate, origin),
                    )
                },
                source = origin,
            ),
        )
    }

    /** One crate's targets, grouped by kind in [KINDS] order, empty kinds omitted. */
    private fun kinds(crate: CargoCrate, origin: String): List<BuildPanelNodeResponse> = crate.targets
        .groupBy { target -> target.kind }
        .toSortedMap(compareBy { KINDS.indexOf(it).takeIf { index -> index >= 0 } ?: KINDS.size })
        .map { (kind, targets) ->
            BuildPanelNodeResponse(
                id = "targets/${crate.dir}/$kind",
                label = kind,
                kind = "group",
                source = origin,
                children = targets.sortedBy { it.name }.map { target ->
                    BuildPanelNodeResponse(
                        id = "target:${crate.dir}:$kind:${target.name}",
                        label = target.name,
                        kind = "target",
                        detail = kind,
                        file = target.file,
                        source = origin,
                        run = command(kind, target.name)?.let { args ->
                            PanelNodes.run(
                                name = "${crate.name}: ${target.name}",
                                dir = crate.dir,
                                command = args,
                                toolchain = TOOLCHAIN,
                                env = ENV,
                            )
                        },
                    )
                },
            )
        }

    /** The command a target of this kind runs with, or `null` for kinds that have none. */
    private fun command(kind: String, name: String): List<String>? = when (kind) {
        "example" -> listOf(TOOLCHAIN, "run", "--example", name)
        "bin" -> listOf(TOOLCHAIN, "run", "--bin", name)
        "test" -> listOf(TOOLCHAIN, "test", "--test", name)
        "bench" -> listOf(TOOLCHAIN, "bench", "--bench", name)
        "lib", "proc-macro" -> listOf(TOOLCHAIN, "build", "--lib")
        else -> null
    }

    override fun manager(project: PanelProject, files: ProjectFiles) =
        super.manager(project, files)

    companion object {
        const val MANIFEST = "Cargo.toml"
        const val LOCK = "Cargo.lock"
        const val TOOLCHAIN = "cargo"

        /** Most member manifests scanned per project. */
        const val MAX_CRATES = 300

        /** Target kinds in display order. */
        val KINDS = listOf("bin", "lib", "proc-macro", "test", "example", "bench", "custom-build")

        // Every run gets colored output and backtraces, including the fixed tasks and target runs.
        val ENV = mapOf("CARGO_TERM_COLOR" to "always", "RUST_BACKTRACE" to "1")

        // The fixed Cargo tasks: label to the arguments after `cargo`.
        val TASKS = listOf(
            "build" to listOf("build", "--workspace"),
            "build release" to listOf("build", "--workspace", "--release"),
            "check" to listOf("check", "--workspace", "--all-targets"),
            "test" to listOf("test", "--workspace"),
            "clippy" to listOf("clippy", "--workspace", "--all-targets"),
            "fmt" to listOf("fmt", "--all"),
            "doc" to listOf("doc", "--workspace", "--no-deps"),
            "clean" to listOf("clean"),
            "update" to listOf("update"),
        )

        val SKIPPED = setOf("target", "node_modules", "vendor", ".git")

        private val TOML = TomlMapper.builder().build()
    }
}
