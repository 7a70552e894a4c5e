/*
 * Builds the Python build panel for one project folder and lists the files whose contents or
 * presence should make it rebuild. read fetches the toolchain's scripts and run suggestions once,
 * splits the scripts by the tool that defines them and passes each slice to its own section
 * builder. Any exception from the toolchain turns into an empty list, so one failing part leaves
 * the other sections intact. For dependencies, graph reads a uv or poetry lock for a folder key,
 * with "." meaning the project itself. tree then expands that graph and links each package to the
 * file and line that declares it.
 */
package com.altatix.compiler.structure.panel

import com.altatix.client.response.BuildPanelNodeResponse
import com.altatix.client.response.RunConfigurationResponse
import com.altatix.compiler.LocalToolFinder
import com.altatix.compiler.ToolFinder
import com.altatix.compiler.structure.dependency.DependencyGraph
import com.altatix.compiler.structure.dependency.DependencyTrees
import com.altatix.compiler.structure.dependency.PythonLockGraph
import com.altatix.projectmodel.ProjectFiles
import com.altatix.projectmodel.SkippedFolders
import com.altatix.projectmodel.python.PythonDependencies
import com.altatix.projectmodel.python.ResolvedPython
import com.altatix.projectmodel.python.task.PythonTask
import com.altatix.projectmodel.python.task.PythonTasks
import com.altatix.runner.toolchain.PythonScriptRun
import com.altatix.runner.toolchain.PythonToolchain
import com.altatix.runner.toolchain.RunSuggestion

import tools.jackson.dataformat.toml.TomlMapper

/**
 * The [BuildPanelReader] for Python projects, built on one [PythonToolchain]:
 * the tasks, the scripts the project's tools define, the commands its
 * dependencies install, the packages a uv workspace holds, the dependency
 * tree from its lock file and the run configurations.
 */
@Suppress("TooManyFunctions")
class PythonPanelReader(
    private val toolchain: PythonToolchain = PythonToolchain(),
    private val finder: ToolFinder = LocalToolFinder(),
) : BuildPanelReader {

    override val kinds: Set<String> = setOf("python")

    override fun read(project: PanelProject, files: ProjectFiles, runners: List<RunConfigurationResponse>): List<BuildPanelNodeResponse> {
        val pyproject = ProjectFiles.join(project.dir, "pyproject.toml")
        // Run suggestions come from a pyproject.toml beside the project when one exists, otherwise
        // from the project's own manifest.
        val manifest = if (files.exists(pyproject)) pyproject else project.manifest
        // If the toolchain throws, the result is an empty script list, and the Commands section
        // then filters against nothing.
        val scripts = runCatching { toolchain.scripts(project.dir, files) }.getOrDefault(emptyList())
        // Commands are compared by their rendered text, so a suggestion is dropped only when a
        // script renders exactly the same command line.
        val scriptCommands = scripts.map { PanelNodes.command(it.definition) }.toSet()
        // Setup steps and commands a script already runs are left out.
        val programs = runCatching { toolchain.suggest(manifest, files) }
            .getOrDefault(emptyList())
            .filter { it.setup == null && PanelNodes.command(it.definition) !in scriptCommands }

        // Console scripts stand alone; tox and nox sessions join the tasks; the other
        // tools' scripts are grouped by the tool that defines them.
        val (console, others) = scripts.partition { it.script.source in CONSOLE }
        // The second split runs only on what the first left over. For example, scripts from
        // "project", "tox" and "pdm" end up in console, taskRunners and scriptTools respectively.
        val (taskRunners, scriptTools) = others.partition { it.script.source in TASK_RUNNERS }

        // listOfNotNull drops null entries. Run configurations are kept only when their first word
        // is one of TOOLS or starts with "python" (so "python3" qualifies), and one with no words
        // is rejected.
        return listOfNotNull(
            PanelNodes.section(
                "tasks", "Tasks",
                tasks(project, files) +
                    listOfNotNull(MakefileTasks.group(project, files), JustfileTasks.group(project, files)) +
                    groups(taskRunners, "task"),
            ),
            PanelNodes.section(
                "scripts", "Scripts",
                console.map { script(it, "script", "script:${it.script.name}") } + groups(scriptTools, "script"),
            ),
            PanelNodes.section("commands", "Commands", programs.map { command(it, manifest) }),
            PanelNodes.section("packages", "Packages", members(project.dir, pyproject, files)),
            dependencies(project, files),
            PanelNodes.runners(project.dir, runners) { words ->
                words.firstOrNull()?.let { it in TOOLS || it.startsWith("python") } ?: false
            },
        )
    }

    /** The manifests, tool and requirement files, taskfiles and lock the panel is read from. */
    override fun inputs(project: PanelProject, files: ProjectFiles): List<String> {
        // Both the project's manifest and the root pyproject.toml are listed whether or not they
        // exist. Nested pyproject.toml files outside skipped folders are added as joined paths.
        val manifests = listOf(project.manifest, ProjectFiles.join(project.dir, "pyproject.toml")) +
            files.under(project.dir)
                .filter { it.endsWith("/pyproject.toml") && !SkippedFolders.skipped(it) }
                .map { ProjectFiles.join(project.dir, it) }
        // Only top-level names qualify because they must contain no slash. Since && binds tighter
        // than ||, the "requirements" test applies only to .txt and .in files. For example,
        // requirements-dev.in counts, while docs/requirements.txt does not.
        val requirements = files.under(project.dir)
            .filter { path ->
                !path.contains('/') && (
                    path in READ || path.endsWith(".spec") ||
                        path.contains("requirements") && (path.endsWith(".txt") || path.endsWith(".in"))
                    )
            }
            .map { ProjectFiles.join(project.dir, it) }
        // Each of the three lookups may return null, so a missing Makefile, justfile or lock
        // simply adds nothing.
        val tasks = listOfNotNull(MakefileTasks.file(project, files), JustfileTasks.file(project, files), lockOf(project, files))
        return manifests + requirements + tasks
    }

    /**
     * The files whose appearing or disappearing changes the panel: Python sources
     * and lock files under the project, a `uv.lock` in a folder above it, and the
     * taskfile names.
     */
    override fun layout(project: PanelProject, files: ProjectFiles): List<String> {
        // .py files anywhere under the project count, and lock files are matched by base name, so
        // sub/pdm.lock is included.
        val sources = files.under(project.dir)
            .filter { it.endsWith(".py") || it.substringAfterLast('/') in LOCKS }
            .map { ProjectFiles.join(project.dir, it) }
        // drop(1) skips the first folder upwards yields. Only uv.lock files that exist now are
        // listed.
        val uv = files.upwards(project.dir).drop(1)
            .map { ProjectFiles.join(it, UV_LOCK) }
            .filter(files::exists)
        // The taskfile names are included as names, with no check that the files exist.
        return sources + uv + MakefileTasks.names(project) + JustfileTasks.names(project)
    }

    /**
     * The resolved tree of the project and of each workspace member when a lock
     * file can be read; otherwise the dependencies the manifests declare.
     */
    private fun dependencies(project: PanelProject, files: ProjectFiles): BuildPanelNodeResponse? {
        // The member folders come from the parent of each package node's pyproject.toml path,
        // which members builds from absolute folders.
        val pyproject = ProjectFiles.join(project.dir, "pyproject.toml")
        val dirs = listOf(project.dir) +
            members(project.dir, pyproject, files).mapNotNull { it.file?.let { file -> ProjectFiles.parent(file) } }
        // Every folder is resolved against the single lock that lockOf finds from the project
        // folder, so members share the workspace lock. Folders whose graph is null are dropped.
        val locked = dirs.mapNotNull { dir -> graph(project, files, key(project, dir))?.let { dir to it } }

        if (locked.isNotEmpty()) {
            // A member's detail starts with its folder, and the root shows only the summary. The
            // node points at the folder's pyproject.toml, or at the lock when the folder has none.
            return PanelNodes.section(
                "dependencies", "Dependencies",
                locked.map { (dir, graph) ->
                    BuildPanelNodeResponse(
                        id = "resolved:${key(project, dir)}",
                        label = name(dir, project, files),
                        kind = "configuration",
                        detail = listOfNotNull(dir.takeIf { it != project.dir }, DependencyTrees.summary(graph))
                            .joinToString(" · "),
                        file = ProjectFiles.join(dir, "pyproject.toml").takeIf(files::exists) ?: lockOf(project, files),
                        dependencyKey = key(project, dir),
                    )
                },
            )
        }

        // This is reached when no folder yields a graph, for example when there is no lock or it
        // cannot be read.
        return PanelNodes.section("dependencies", "Dependencies", PythonDeclared.groups(declared(project.dir, files)))
    }

    /** What the folder's `pyproject.toml` and its top-level `requirements*.txt` files declare. */
    private fun declared(dir: String, files: ProjectFiles): List<PythonDeclared.Declared> {
        val pyproject = ProjectFiles.join(dir, "pyproject.toml")
        // When pyproject.toml is absent or unreadable, only requirements files contribute.
        val own = files.read(pyproject)?.let { PythonDeclared.pyproject(pyproject, it) } ?: emptyList()
        // Only top-level requirements*.txt files are read; .in files are not. The names are
        // sorted, so requirements-dev.txt comes before requirements.txt.
        return own + files.under(dir)
            .filter { !it.contains('/') && it.startsWith("requirements") && it.endsWith(".txt") }
            .sorted()
            .flatMap { name ->
                val path = ProjectFiles.join(dir, name)
                files.read(path)?.let { PythonDeclared.requirements(path, it) } ?: emptyList()
            }
    }

    /**
     * The name is taken from [project].name, then [tool.poetry].name, then the project's name for
     * the root or the folder's last segment otherwise. An empty name or unparsable TOML falls
     * through to the next source.
     */
    private fun name(dir: String, project: PanelProject, files: ProjectFiles): String {
        val pyproject = files.read(ProjectFiles.join(dir, "pyproject.toml"))
        val toml = pyproject?.let { runCatching { TOML.readTree(it) }.getOrNull() }
        return toml?.path("project")?.path("name")?.asString()?.ifEmpty { null }
            ?: toml?.path("tool")?.path("poetry")?.path("name")?.asString()?.ifEmpty { null }
            ?: if (dir == project.dir) project.name else dir.substringAfterLast('/')
    }

    /**
     * uv keeps one lock for a workspace at its root, so it is looked for upwards;
     * a poetry lock sits beside the project.
     */
    private fun lockOf(project: PanelProject, files: ProjectFiles): String? =
        files.upwards(project.dir)
            .map { ProjectFiles.join(it, UV_LOCK) }
            .firstOrNull(files::exists)
            ?: ProjectFiles.join(project.dir, POETRY_LOCK).takeIf(files::exists)

    /**
     * key and dirOf are inverses. The project folder maps to "." and back, and a member folder
     * such as /w/libs/a is its own key.
     */
    private fun key(project: PanelProject, dir: String): String =
        if (dir == project.dir) KEY else dir

    private fun dirOf(project: PanelProject, key: String): String =
        if (key == KEY) project.dir else key

    /**
     * The key picks the folder whose package name becomes the graph's root inside the shared lock.
     */
    override fun graph(project: PanelProject, files: ProjectFiles, key: String): DependencyGraph? {
        val lock = lockOf(project, files) ?: return null
        val text = files.read(lock) ?: return null
        val dir = dirOf(project, key)

        // A poetry lock only describes the project at the root.
        return if (lock.endsWith(UV_LOCK)) {
            // For a uv lock, the member's own name selects its subtree, so members resolve too.
            PythonLockGraph.uv(text, name(dir, project, files))
        } else {
            // A poetry graph also receives the names the folder declares, and is returned only for
            // the root key, so member keys get null.
            PythonLockGraph.poetry(text, name(dir, project, files), PythonDeclared.asked(declared(dir, files)))
                .takeIf { key == KEY }
        }
    }

    override fun tree(project: PanelProject, files: ProjectFiles, key: String, graph: DependencyGraph): List<BuildPanelNodeResponse> {
        // associateBy keeps the last entry for a repeated name. Graph names are normalized before
        // lookup, so only declared names in that same form get a file and line.
        val lines = declared(dirOf(project, key), files).associateBy { it.name }
        return DependencyTrees.expand(graph, key, "files") { name ->
            lines[PythonDependencies.normalize(name)]?.let { DependencyTrees.Declared(it.file, it.line) }
        }
    }

    private fun tasks(project: PanelProject, files: ProjectFiles): List<BuildPanelNodeResponse> {
        // Without a resolvable Python there are no tasks at all, while the Makefile and justfile
        // groups are still added by read.
        val python = runCatching { toolchain.resolve(project.dir, files) }.getOrNull() ?: return emptyList()
        val found = runCatching {
            PythonTasks.of(toolchain.view(project.dir, files), python, files.under(project.dir))
        }.getOrDefault(emptyList())
        // PYTHONUNBUFFERED=1 makes output stream as it is produced. Because task.env is added
        // afterwards, a task's own value for that variable wins.
        return found.map { task ->
            BuildPanelNodeResponse(
                id = "task:${task.id}",
                label = task.label,
                kind = "task",
                detail = task.detail,
                run = PanelNodes.run(
                    "${project.name}: ${task.label}",
                    project.dir,
                    task.command,
                    toolchain.id,
                    mapOf("PYTHONUNBUFFERED" to "1") + task.env,
                ),
                file = task.file,
                line = task.line,
                note = missing(task, python),
            )
        }
    }

    /** The task's own note plus a sentence naming the programs it needs that this machine lacks. */
    private fun missing(task: PythonTask, python: ResolvedPython): String? {
        // The environment's bin folder, when there is one, is given to the finder as a nearby
        // place to look.
        val near = listOfNotNull(python.environment?.resolve("bin"))
        // A command given by path is not looked up.
        val first = task.command.first().takeIf { !it.contains('/') && !it.contains('\\') }
        // Needs that repeat the first word are removed so a program is named only once.
        val programs = listOfNotNull(first?.let { it to "runs the task" }) +
            task.needs.toList().filter { it.first != first }
        val absent = programs.filter { (program) -> finder.find(program, near) == null }
        // For example, with cargo and cmake both absent, this gives "Needs Rust's cargo (why) and
        // CMake (why), which are not on this machine."
        val sentence = absent.takeIf { it.isNotEmpty() }?.let {
            "Needs " + it.joinToString(" and ") { (program, why) -> "${NAMES[program] ?: program} ($why)" } +
                ", which " + (if (it.size == 1) "is" else "are") + " not on this machine."
        }
        // The task's own note comes first. The result is null when neither part has text.
        return listOfNotNull(task.missing, sentence).joinToString(" ").ifEmpty { null }
    }

    /** One group per tool that defines the scripts, named after the tool. */
    private fun groups(runs: List<PythonScriptRun>, kind: String): List<BuildPanelNodeResponse> =
        runs.groupBy { it.script.source }.map { (source, scripts) ->
            val noun = NOUNS[source] ?: "command"
            // Each tool becomes one group. The count uses that tool's noun, so three nox scripts
            // show as "3 sessions" and a tool not in NOUNS says "commands". The group points at
            // its first script's file.
            BuildPanelNodeResponse(
                id = "group:$source",
                label = source,
                kind = "group",
                detail = "${scripts.size} $noun${if (scripts.size == 1) "" else "s"}",
                file = scripts.first().script.file,
                children = scripts.map {
                    // Ids look like "pdm:lint", or "pdm:ci:lint" when the script has group "ci".
                    script(it, kind, "$source:${it.script.group?.let { g -> "$g:" }.orEmpty()}${it.script.name}")
                },
            )
        }

    private fun script(run: PythonScriptRun, kind: String, id: String): BuildPanelNodeResponse {
        // A grouped script is labelled "group:name", matching the id scheme used in groups.
        val label = run.script.group?.let { "$it:${run.script.name}" } ?: run.script.name
        // Console scripts show the command they run rather than their own description.
        val description = if (run.script.source in CONSOLE) null else run.script.detail

        // The run definition is copied with this toolchain's id so it runs under the same
        // toolchain.
        return BuildPanelNodeResponse(
            id = id,
            label = label,
            kind = kind,
            detail = description ?: PanelNodes.command(run.definition),
            run = run.definition.copy(toolchain = toolchain.id),
            file = run.script.file,
            line = run.script.line,
        )
    }

    private fun command(suggestion: RunSuggestion, manifest: String): BuildPanelNodeResponse {
        // The label is the text after the first ": ", so "app: serve" becomes "serve". A name
        // without ": " is kept whole.
        val label = suggestion.definition.name.substringAfter(": ")
        return BuildPanelNodeResponse(
            id = "command:$label",
            label = label,
            kind = "script",
            detail = PanelNodes.command(suggestion.definition),
            run = suggestion.definition.copy(toolchain = toolchain.id),
            file = manifest,
        )
    }

    /** The uv workspace members: the folders with a `pyproject.toml` that match a member glob. */
    private fun members(dir: String, pyproject: String, files: ProjectFiles): List<BuildPanelNodeResponse> {
        // An unreadable or unparsable pyproject.toml means there are no members.
        val toml = files.read(pyproject)
            ?.let { runCatching { TOML.readTree(it) }.getOrNull() }
            ?: return emptyList()
        // A members value that is missing or not an array gives no globs.
        val globs = toml.path("tool").path("uv").path("workspace").path("members")
            .takeIf { it.isArray }
            ?.toList()
            ?.map { it.asString() }
            ?: emptyList()
        if (globs.isEmpty()) return emptyList()

        // `**` spans folders, `*` stays within one.
        val patterns = globs.map { glob ->
            Regex(
                glob.trim('/').split('/').joinToString("/") { part ->
                    if (part == "**") ".*"
                    else part.split('*').joinToString("[^/]*") { Regex.escape(it) }
                },
            )
        }
        return files.under(dir)
            .filter { it.endsWith("/pyproject.toml") }
            .map { ProjectFiles.parent(it) }
            .filter { member -> patterns.any { it.matches(member) } }
            .sorted()
            .map { member ->
                val at = ProjectFiles.join(dir, member)
                // The id and detail use the joined folder path, and the label is only its last
                // segment.
                BuildPanelNodeResponse(
                    id = "package:$at",
                    label = member.substringAfterLast('/'),
                    kind = "package",
                    detail = at,
                    file = ProjectFiles.join(at, "pyproject.toml"),
                )
            }
    }

    private companion object {
        const val UV_LOCK = "uv.lock"
        const val POETRY_LOCK = "poetry.lock"
        /** The key of the project's own folder. */
        const val KEY = "."

        /**
         * First words that mark a run configuration as belonging to Python.
         */
        val TOOLS = setOf("uv", "poetry", "pdm", "pixi", "pipenv", "hatch", "conda", "tox", "nox", "maturin", "flit")
        /**
         * One shared mapper, used for the name lookup and the workspace globs.
         */
        val TOML: TomlMapper = TomlMapper.builder().build()
        /**
         * Sources whose scripts are listed on their own and shown by command rather than
         * description.
         */
        val CONSOLE = setOf("project", "poetry")
        /**
         * Sources whose scripts are placed under Tasks instead of Scripts.
         */
        val TASK_RUNNERS = setOf("tox", "nox")
        /**
         * Nouns for the group counts. Any source not listed here is counted as "command".
         */
        val NOUNS = mapOf(
            "pdm" to "script",
            "hatch" to "script",
            "pixi" to "task",
            "tox" to "environment",
            "nox" to "session",
        )
        /**
         * Top-level file names that inputs reports as read.
         */
        val READ = setOf(
            "tox.ini", "tox.toml", "setup.cfg", "setup.py", "hatch.toml",
            "pixi.toml", "noxfile.py", "Pipfile", "environment.yml", "environment.yaml",
        )
        /**
         * Lock base names that layout watches anywhere under the project.
         */
        val LOCKS = setOf("uv.lock", "poetry.lock", "pdm.lock", "pixi.lock", "Pipfile.lock")
        /**
         * Display names for the missing-program sentence. Any other program is shown as written.
         */
        val NAMES = mapOf(
            "cargo" to "Rust's cargo",
            "cmake" to "CMake",
            "meson" to "Meson",
            "ninja" to "Ninja",
            "cc" to "a C compiler (cc)",
        )
    }
}
