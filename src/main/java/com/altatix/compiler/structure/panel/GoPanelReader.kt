/*
 * Builds the build-panel tree for a Go project. The tree has a Tasks section of fixed toolchain
 * commands plus Makefile and Justfile groups, Commands and Tests sections from a scan of .go
 * files, a Modules section from go.work, and the matching saved run configurations. packages
 * groups sources by folder and reads one file per folder to detect package main. tree then turns
 * those packages into runnable nodes.
 */
package com.altatix.compiler.structure.panel

import com.altatix.client.response.BuildPanelNodeResponse
import com.altatix.client.response.RunConfigurationResponse
import com.altatix.projectmodel.ProjectFiles
import com.altatix.projectmodel.go.GoMod

class GoPanelReader : BuildPanelReader {
    override val kinds = setOf("go")

    override fun read(project: PanelProject, files: ProjectFiles, runners: List<RunConfigurationResponse>) =
        buildList {
            // Each helper may yield null, which ?.let(::add) drops, so a missing section leaves no
            // gap in the list.
            tasks(project, files)?.let(::add)
            addAll(tree(project, packages(project, files), "files"))
            modules(project, files)?.let(::add)
            // Keeps only run configurations whose command starts with the toolchain or with "air".
            PanelNodes.runners(project.dir, runners) {
                it.firstOrNull() == TOOLCHAIN || it.firstOrNull() == "air"
            }?.let(::add)
        }

    private fun tasks(
        project: PanelProject,
        files: ProjectFiles,
    ): BuildPanelNodeResponse? {
        val children =
            buildList {
                // The Makefile and Justfile groups come before the built-in toolchain tasks.
                MakefileTasks.group(project, files)?.let(::add)
                JustfileTasks.group(project, files)?.let(::add)
                addAll(
                    TASKS.map { (id, args) ->
                        BuildPanelNodeResponse(
                            id = "task:$id",
                            label = id,
                            kind = "task",
                            detail = (listOf(TOOLCHAIN) + args).joinToString(" "),
                            run = PanelNodes.run(
                                "${project.name}: $id",
                                project.dir,
                                listOf(TOOLCHAIN) + args,
                                TOOLCHAIN,
                            ),
                        )
                    },
                )
            }
        return PanelNodes.section("tasks", "Tasks", children)
    }

    /**
     * listOfNotNull leaves out task files that MakefileTasks or JustfileTasks did not return.
     */
    override fun inputs(
        project: PanelProject,
        files: ProjectFiles,
    ) = listOfNotNull(
        project.manifest,
        MakefileTasks.file(project, files),
        JustfileTasks.file(project, files),
    )

    override fun layout(
        project: PanelProject,
        files: ProjectFiles,
    ) = MakefileTasks.names(project) + JustfileTasks.names(project)

    private fun packages(
        project: PanelProject,
        files: ProjectFiles,
    ): List<GoPackage> {
        val all = files.under(project.dir)
        // Collects folders holding a nested go.mod. A root go.mod has no leading slash, so it is
        // not matched and the root's own files stay in.
        val declared = all.filter { it.endsWith("/go.mod") }.map(ProjectFiles::parent).toSet()
        val sources =
            all
                .filter { it.endsWith(".go") }
                .filter { path ->
                    val dirs = path.split("/").dropLast(1)
                    // Drops a file if any folder segment is skipped, hidden or starts with '_', or
                    // if any ancestor prefix is a nested module. For "tools/gen/x.go" with "tools"
                    // declared, the prefix "tools" matches and the file is dropped.
                    dirs.none { it in SKIPPED || it.startsWith('.') || it.startsWith('_') } &&
                        dirs.indices.none { declared.contains(dirs.take(it + 1).joinToString("/")) }
                }
        // Groups files by folder and sorts before the MAX_PACKAGES cap, so the shallowest folders
        // are kept when there are too many.
        return sources
            .groupBy(ProjectFiles::parent)
            // Shallower folders first, then by path.
            .toSortedMap(compareBy({ it.count { c -> c == '/' } }, { it }))
            .entries
            .take(MAX_PACKAGES)
            .map { (dir, local) ->
                val named = local.filterNot { it.endsWith("_test.go") }.sorted()
                // Prefers main.go, else the alphabetically first non-test file. A folder with only
                // _test.go files gets no source, so it is never main and its node points at its
                // first file.
                val source = named.firstOrNull { it.endsWith("/main.go") || it == "main.go" } ?: named.firstOrNull()
                // Reads at most MAX_READ bytes, which is enough to reach the package clause near
                // the top.
                val name = source?.let { files.read(ProjectFiles.join(project.dir, it), MAX_READ) }?.let(::packageOf)
                GoPackage(
                    dir = dir,
                    importPath = null,
                    main = name == "main",
                    tests = local.any { it.endsWith("_test.go") },
                    file = ProjectFiles.join(project.dir, source ?: local.first()),
                )
            }
    }

    // Name from the package clause, skipping blank lines and comments before it.
    private fun packageOf(text: String): String? {
        var block = false
        text.lineSequence().forEach { raw ->
            val line = raw.trim()
            when {
                // Inside a multi-line block comment, lines are ignored until one contains the
                // closing marker.
                block -> if (line.contains("*/")) block = false
                line.isEmpty() || line.startsWith("//") -> Unit
                // A block comment that opens and closes on the same line leaves block false.
                line.startsWith("/*") -> block = !line.contains("*/")
                line.startsWith("package ") ->
                    return line
                        .removePrefix("package ")
                        .trim()
                        .substringBefore(' ')
                        .substringBefore("//")
                else -> return null
            }
        }
        return null
    }

    internal fun tree(
        project: PanelProject,
        packages: List<GoPackage>,
        source: String,
    ): List<BuildPanelNodeResponse> {
        // The root folder is the empty string and maps to ".", while "cmd/app" becomes
        // "./cmd/app".
        val spec: (GoPackage) -> String = { if (it.dir.isEmpty()) "." else "./${it.dir}" }
        val name: (GoPackage) -> String = { if (it.dir.isEmpty()) project.name else it.dir }
        val commands =
            packages
                .filter { it.main }
                .map { pkg ->
                    BuildPanelNodeResponse(
                        id = "command:${pkg.dir}",
                        label = name(pkg).substringAfterLast('/'),
                        kind = "target",
                        detail = pkg.importPath ?: spec(pkg),
                        run = PanelNodes.run(
                            "${project.name}: ${name(pkg).substringAfterLast('/')}",
                            project.dir,
                            listOf(TOOLCHAIN, "run", spec(pkg)),
                            TOOLCHAIN,
                        ),
                        file = pkg.file,
                        source = source,
                    )
                }
        val tests =
            packages
                .filter { it.tests }
                .map { pkg ->
                    BuildPanelNodeResponse(
                        id = "test:${pkg.dir}",
                        label = name(pkg),
                        kind = "task",
                        detail = pkg.importPath ?: spec(pkg),
                        run = PanelNodes.run(
                            "${project.name}: test ${name(pkg)}",
                            project.dir,
                            listOf(TOOLCHAIN, "test", spec(pkg)),
                            TOOLCHAIN,
                        ),
                        file = pkg.file,
                        source = source,
                    )
                }
        // listOfNotNull drops any section for which PanelNodes.section returned null.
        return listOfNotNull(
            PanelNodes.section("commands", "Commands", commands, source = source),
            PanelNodes.section("tests", "Tests", tests, source = source),
        )
    }

    private fun modules(
        project: PanelProject,
        files: ProjectFiles,
    ): BuildPanelNodeResponse? {
        val path = ProjectFiles.join(project.dir, "go.work")
        // Without a go.work file there is no Modules section.
        val text = files.read(path) ?: return null
        val entries =
            GoMod(text, true)
                .all("use")
                .mapNotNull { it.words.firstOrNull() }
                .map { it.trim('"').removePrefix("./").ifEmpty { "." } }
                .distinct()
        return PanelNodes.section(
            "modules",
            "Modules",
            entries.map { entry ->
                val dir = if (entry == ".") project.dir else ProjectFiles.join(project.dir, entry)
                BuildPanelNodeResponse(
                    id = "module:$dir",
                    label = entry,
                    kind = "module",
                    detail = dir.ifEmpty { "." },
                    file = ProjectFiles.join(dir, "go.mod"),
                )
            },
        )
    }

    companion object {
        /**
         * MAX_PACKAGES caps how many source folders become packages. MAX_READ caps each
         * package-clause read at 64 KiB.
         */
        const val MAX_PACKAGES = 400
        const val MAX_READ = 64 * 1024L
        const val TOOLCHAIN = "go"
        /**
         * These folder names exclude a file wherever they appear in its path.
         */
        val SKIPPED = setOf("vendor", "testdata", "node_modules")
        val TASKS =
            listOf(
                "build" to listOf("build", "./..."),
                "test" to listOf("test", "./..."),
                "vet" to listOf("vet", "./..."),
                "generate" to listOf("generate", "./..."),
                "fmt" to listOf("fmt", "./..."),
                "mod download" to listOf("mod", "download"),
                "mod tidy" to listOf("mod", "tidy"),
            )
    }
}
