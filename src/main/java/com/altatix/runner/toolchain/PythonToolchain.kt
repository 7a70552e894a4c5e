/*
 * Reads a Python project's `pyproject.toml`, `hatch.toml`, `pixi.toml`, `tox.ini`, `noxfile.py`
 * and top-level requirements files through [ProjectFiles], and turns what they define into run
 * configurations. Every request is built by `run`, which names it after the project and stamps it
 * with [id]. `scripts` lists tool-defined scripts, and `suggest` offers commands keyed on declared
 * dependencies. `manager` picks the prefix that `scripts` uses for project scripts and `suggest`
 * uses for every offer. `resolve` locates an interpreter, and the companion holds the TOML mapper
 * and the line patterns shared by the readers.
 */
package com.altatix.runner.toolchain

import com.altatix.client.request.RunConfigurationRequest
import com.altatix.client.request.RunLaunch
import com.altatix.process.ProgramFolders
import com.altatix.projectmodel.ProjectFiles
import com.altatix.projectmodel.TomlLines
import com.altatix.projectmodel.python.PythonDependencies
import com.altatix.projectmodel.python.Requirements
import com.altatix.projectmodel.python.ResolvedPython
import com.altatix.projectmodel.python.task.PythonView
import java.nio.file.Path
import tools.jackson.databind.JsonNode
import tools.jackson.dataformat.toml.TomlMapper

/**
 * Python projects, read from their files: the scripts their tools define, the commands their
 * dependencies bring, and the Python they run with. Runs go through the project's manager (uv,
 * poetry, pdm, pixi, pipenv) when it has one.
 */
class PythonToolchain : RunToolchain {
    /**
     * Copied into the `toolchain` of every request that `run` builds.
     */
    override val id = "python"

    /** The scripts of the project in folder [dir]: `[project.scripts]`, poetry, pdm, hatch, pixi, tox and nox. */
    fun scripts(dir: String, files: ProjectFiles): List<PythonScriptRun> {
        val pyproject = ProjectFiles.join(dir, "pyproject.toml")
        // Null when the file is missing or is not valid TOML; every table read from it is then
        // empty.
        val toml = toml(files, pyproject)
        val project = name(dir, files, toml)
        val prefix = manager(dir, files, toml)
        val found = ArrayList<PythonScriptRun>()
        fun add(file: String, table: List<String>, source: String, name: String, group: String?, detail: String?, words: List<String>) {
            // The line is found by reading the file again and locating [name] under the table
            // path; it is null when the file cannot be read.
            val line = files.read(file)?.let { TomlLines.lineOf(it.lines(), table, name) }
            // A group prefixes the label; for example, hatch env "test" with script "cov" gives
            // label "test:cov" and run name "proj: test:cov".
            val label = group?.let { "$it:$name" } ?: name
            found += PythonScriptRun(PythonScriptRun.Script(source, name, group, detail, file, line), run(project, label, dir, words))
        }
        fun table(node: JsonNode?, path: List<String>): List<Pair<String, JsonNode>> =
            path.fold(node ?: return emptyList()) { at, key -> at.path(key) }.properties().map { it.key to it.value }
        // These run as the manager prefix plus the name; with `uv.lock` nearby, script "serve"
        // runs `uv run serve`, and with no manager it runs `serve` bare.
        table(toml, listOf("project", "scripts")).forEach { (name, value) ->
            add(pyproject, listOf("project", "scripts"), "project", name, null, value.asString(), prefix + name)
        }
        // Poetry, pdm, hatch and pixi scripts always run through their own tool, whatever
        // `manager` chose.
        table(toml, listOf("tool", "poetry", "scripts")).forEach { (name, value) ->
            add(pyproject, listOf("tool", "poetry", "scripts"), "poetry", name, null, detail(value), listOf("poetry", "run", name))
        }
        // The `_` key is filtered out, so it never becomes a run.
        table(toml, listOf("tool", "pdm", "scripts")).filter { it.first != "_" }.forEach { (name, value) ->
            add(pyproject, listOf("tool", "pdm", "scripts"), "pdm", name, null, detail(value), listOf("pdm", "run", name))
        }
        val hatch = ProjectFiles.join(dir, "hatch.toml")
        // Both places are read, in this order. The "default" env gets no group, so its scripts run
        // as `hatch run name`, while the others run as `hatch run env:name`.
        listOf(Triple(pyproject, toml, listOf("tool", "hatch", "envs")), Triple(hatch, toml(files, hatch), listOf("envs"))).forEach { (file, node, envs) ->
            table(node, envs).forEach { (env, body) ->
                table(body, listOf("scripts")).forEach { (name, value) ->
                    val group = env.takeIf { it != "default" }
                    add(file, envs + listOf(env, "scripts"), "hatch", name, group, detail(value), listOf("hatch", "run", group?.let { "$it:$name" } ?: name))
                }
            }
        }
        val pixi = ProjectFiles.join(dir, "pixi.toml")
        // In `pyproject.toml` the tables sit under `tool.pixi`; in `pixi.toml` they sit at the
        // root, which is why its base path is empty.
        listOf(Triple(pyproject, toml, listOf("tool", "pixi")), Triple(pixi, toml(files, pixi), emptyList())).forEach { (file, node, base) ->
            table(node, base + "tasks").forEach { (name, value) ->
                add(file, base + "tasks", "pixi", name, null, detail(value), listOf("pixi", "run", name))
            }
            // A feature's task keeps the feature as its group and label prefix, but its command is
            // still plain `pixi run name`.
            table(node, base + "feature").forEach { (feature, body) ->
                table(body, listOf("tasks")).forEach { (name, value) ->
                    add(file, base + listOf("feature", feature, "tasks"), "pixi", name, feature, detail(value), listOf("pixi", "run", name))
                }
            }
        }
        // Tox and nox entries come last, after the TOML-defined scripts.
        found += tox(dir, files, project) + nox(dir, files, project)
        return found
    }

    /** Commands the project's dependencies install, and the one-time setup its lock file asks for. */
    override fun suggest(manifest: String, files: ProjectFiles): List<RunSuggestion> {
        // The manifest's folder is the project folder that every path below is joined to.
        val dir = ProjectFiles.parent(manifest)
        val toml = toml(files, ProjectFiles.join(dir, "pyproject.toml"))
        val project = name(dir, files, toml)
        val prefix = manager(dir, files, toml)
        val declared = dependencies(dir, files, toml)
        fun has(path: String) = files.exists(ProjectFiles.join(dir, path))
        val found = ArrayList<RunSuggestion>()
        fun offer(label: String, words: List<String>) {
            // For example, a pdm project that declares pytest gets `pdm run pytest`, named "proj:
            // tests".
            found += RunSuggestion(run(project, label, dir, prefix + words))
        }
        if ("pytest" in declared) offer("tests", listOf("pytest"))
        if ("django" in declared && has("manage.py")) offer("runserver", listOf("python", "manage.py", "runserver"))
        if ("flask" in declared) offer("flask run", listOf("flask", "run"))
        if ("fastapi" in declared || "uvicorn" in declared) {
            // The first of these files present picks the app module; if none exists, no uvicorn
            // run is offered.
            listOf("main.py" to "main:app", "app.py" to "app:app", "app/main.py" to "app.main:app")
                .firstOrNull { has(it.first) }?.let { offer("uvicorn", listOf("uvicorn", it.second, "--reload")) }
        }
        if ("streamlit" in declared) {
            listOf("streamlit_app.py", "app.py", "main.py").firstOrNull(::has)?.let { offer("streamlit", listOf("streamlit", "run", it)) }
        }
        if ("mkdocs" in declared && has("mkdocs.yml")) offer("mkdocs serve", listOf("mkdocs", "serve"))
        if ("jupyterlab" in declared) offer("jupyter lab", listOf("jupyter", "lab"))
        if ("ruff" in declared) offer("ruff check", listOf("ruff", "check", "."))
        if ("mypy" in declared) offer("mypy", listOf("mypy", "."))
        // A lock file without an environment beside it is installed once before anything runs.
        if (resolve(dir, files)?.environment == null) {
            // Keyed on the first word of the manager prefix, so a project without a manager is
            // offered no setup.
            val install = when (prefix.firstOrNull()) {
                "uv" -> listOf("uv", "sync")
                "poetry" -> listOf("poetry", "install")
                "pdm" -> listOf("pdm", "install")
                "pipenv" -> listOf("pipenv", "install")
                "pixi" -> listOf("pixi", "install")
                else -> null
            }
            // The setup line repeats the command, for example "uv sync".
            install?.let { found += RunSuggestion(run(project, it.joinToString(" "), dir, it), setup = it.joinToString(" ")) }
        }
        return found
    }

    /**
     * The Python of the project in [dir]: the nearest `.venv` or `venv` at or above it, else a
     * `python3` of this machine; null when there is none.
     */
    fun resolve(dir: String, files: ProjectFiles): ResolvedPython? {
        // In each folder that `upwards` yields, `.venv` is tried before `venv`; the first one with
        // `bin/python` wins.
        for (at in files.upwards(dir)) for (venv in VENVS) {
            val environment = ProjectFiles.join(at, venv)
            if (!files.exists(ProjectFiles.join(environment, "bin/python"))) continue
            // Made absolute against the project root, so the interpreter path does not depend on
            // the working folder.
            val home = files.root.resolve(environment).toAbsolutePath().normalize()
            // For example, a `pyvenv.cfg` line "version = 3.12.1" gives "3.12.1"; with no matching
            // line the version is null.
            val version = files.read(ProjectFiles.join(environment, "pyvenv.cfg"))?.lines()
                ?.firstNotNullOfOrNull { VERSION.matchEntire(it.trim())?.groupValues?.get(1) }
            return ResolvedPython(home.resolve("bin/python"), home, version)
        }
        // The fallback searches this process's own PATH and environment, trying `python3` before
        // `python`.
        return ProgramFolders.find(listOf("python3", "python"), System.getenv("PATH"), Path.of(System.getProperty("user.home")), System.getenv())
            ?.let { ResolvedPython(it) }
    }

    /** The project in [dir] as the task readers see it. */
    fun view(dir: String, files: ProjectFiles): PythonView = PythonView(dir, files)

    private fun tox(dir: String, files: ProjectFiles, project: String): List<PythonScriptRun> {
        val file = ProjectFiles.join(dir, "tox.ini")
        val lines = files.read(file)?.lines() ?: return emptyList()
        // Maps each env name to the 1-based line where it first appears; insertion order is kept,
        // and `putIfAbsent` lets a repeated name keep its first line.
        val found = LinkedHashMap<String, Int>()
        var section: String? = null
        var envlist = false
        lines.forEachIndexed { index, raw ->
            val line = raw.trim()
            SECTION.matchEntire(line)?.let { header ->
                val name = header.groupValues[1].trim()
                // Every section header resets the envlist state, so a list never runs on past its
                // section.
                section = name
                envlist = false
                if (name.startsWith("testenv:")) found.putIfAbsent(name.removePrefix("testenv:"), index + 1)
                return@forEachIndexed
            }
            // Checked on the untrimmed line: only an indented line continues an envlist.
            val continued = envlist && raw.firstOrNull()?.isWhitespace() == true
            if (section == "tox" && (line.startsWith("envlist") || line.startsWith("env_list") || continued)) {
                envlist = true
                // On the key line the text after '=' is split on commas and spaces; a continuation
                // line is taken whole. For example, "envlist = py311, lint" yields py311 and lint.
                // Names with '{' are dropped.
                line.substringAfter('=', if (continued) line else "").split(',', ' ').map { it.trim() }
                    .filter { it.isNotEmpty() && '{' !in it }.forEach { found.putIfAbsent(it, index + 1) }
            } else if (raw.isNotBlank() && !continued) {
                // Blank lines leave the list open; any other unindented line closes it.
                envlist = false
            }
        }
        // Each env runs `tox -e name`, in first-seen order.
        return found.map { (name, line) ->
            PythonScriptRun(PythonScriptRun.Script("tox", name, null, "tox -e $name", file, line), run(project, "tox -e $name", dir, listOf("tox", "-e", name)))
        }
    }

    private fun nox(dir: String, files: ProjectFiles, project: String): List<PythonScriptRun> {
        val file = ProjectFiles.join(dir, "noxfile.py")
        val lines = files.read(file)?.lines() ?: return emptyList()
        val found = ArrayList<PythonScriptRun>()
        var session: String? = null
        var decorated = false
        lines.forEachIndexed { index, line ->
            val trimmed = line.trim()
            // Only a single-line decorator is searched for `name=`; when it has none, the session
            // is named later from the def.
            if (trimmed.startsWith("@nox.session")) {
                decorated = true
                session = SESSION_NAME.find(trimmed)?.groupValues?.get(1)
            } else if (decorated && trimmed.startsWith("def ")) {
                // For example, `@nox.session(name="docs-build")` followed by `def docs(session):`
                // gives "docs-build", recorded at the def's 1-based line.
                val name = session ?: trimmed.removePrefix("def ").substringBefore('(').trim()
                found += PythonScriptRun(PythonScriptRun.Script("nox", name, null, "nox -s $name", file, index + 1), run(project, "nox -s $name", dir, listOf("nox", "-s", name)))
                decorated = false
                session = null
            } else if (decorated && !trimmed.startsWith("@") && trimmed.isNotEmpty()) {
                // Further decorators keep the session pending; any other non-empty line drops it.
                decorated = false
            }
        }
        return found
    }

    /** The normalized names of every dependency the project declares, in any table or requirements file. */
    private fun dependencies(dir: String, files: ProjectFiles, toml: JsonNode?): Set<String> {
        val specs = ArrayList<String>()
        toml?.let { node ->
            specs += node.path("project").path("dependencies").values().map { it.asString() }
            node.path("project").path("optional-dependencies").properties().forEach { (_, list) -> specs += list.values().map { it.asString() } }
            // Non-string entries in a dependency group are skipped.
            node.path("dependency-groups").properties().forEach { (_, list) -> specs += list.filter { it.isString }.map { it.asString() } }
            val poetry = node.path("tool").path("poetry")
            specs += poetry.path("dependencies").propertyNames() + poetry.path("dev-dependencies").propertyNames()
            poetry.path("group").properties().forEach { (_, group) -> specs += group.path("dependencies").propertyNames() }
        }
        // Only paths with no '/' are taken, such as `requirements-dev.txt`.
        files.under(dir).filter { '/' !in it && it.startsWith("requirements") && it.endsWith(".txt") }.forEach { path ->
            files.read(ProjectFiles.join(dir, path))?.let { text -> specs += Requirements.parse(text).map { it.name } }
        }
        // Specs that `Requirements.of` cannot parse are dropped, and names are normalized before
        // the set is built.
        return specs.mapNotNull { Requirements.of(it)?.name }.map(PythonDependencies::normalize).toSet()
    }

    /** The words a command runs after: `uv run`, `poetry run`, `pdm run`, `pixi run`, `pipenv run`, or none. */
    private fun manager(dir: String, files: ProjectFiles, toml: JsonNode?): List<String> {
        // Lock files are looked for in [dir] and the folders above it; the `tool` tables come only
        // from this folder's `pyproject.toml`.
        fun near(name: String) = files.upwards(dir).any { files.exists(ProjectFiles.join(it, name)) }
        val tool = toml?.path("tool")
        return when {
            // First match wins, so a project with both `poetry.lock` and `[tool.uv]` runs through
            // uv.
            near("uv.lock") || tool?.has("uv") == true -> listOf("uv", "run")
            near("poetry.lock") || tool?.has("poetry") == true -> listOf("poetry", "run")
            near("pdm.lock") || tool?.has("pdm") == true -> listOf("pdm", "run")
            // `pixi.toml` and `Pipfile` count only in [dir] itself.
            near("pixi.lock") || files.exists(ProjectFiles.join(dir, "pixi.toml")) -> listOf("pixi", "run")
            files.exists(ProjectFiles.join(dir, "Pipfile")) -> listOf("pipenv", "run")
            else -> emptyList()
        }
    }

    /**
     * The first word becomes the executable and the rest the arguments, so [words] must not be
     * empty or `first()` throws.
     */
    private fun run(project: String, label: String, dir: String, words: List<String>) = RunConfigurationRequest(
        name = "$project: $label",
        launch = RunLaunch(executable = words.first(), args = words.drop(1)),
        cwd = ProjectFiles.cwd(dir),
        toolchain = id,
    )

    /** `[project].name` or poetry's name, else the folder's name. */
    private fun name(dir: String, files: ProjectFiles, toml: JsonNode?): String =
        toml?.path("project")?.path("name")?.asString()?.ifEmpty { null }
            ?: toml?.path("tool")?.path("poetry")?.path("name")?.asString()?.ifEmpty { null }
            ?: dir.substringAfterLast('/').ifEmpty { files.name }

    /** What a script entry runs: the string itself, a table's `cmd`/`shell`/`call`/`composite`, or a list joined. */
    private fun detail(value: JsonNode): String? = when {
        value.isString -> value.asString()
        value.isArray -> value.joinToString(" && ") { it.asString() }
        // Keys are tried in this order and the first one present wins. An array, here or at the
        // top level, is joined with " && "; for example, ["lint", "test"] gives "lint && test".
        value.isObject -> listOf("cmd", "shell", "call", "composite", "script", "reference").firstNotNullOfOrNull { key ->
            value.get(key)?.let { if (it.isArray) it.joinToString(" && ") { part -> part.asString() } else it.asString() }
        }
        else -> null
    }

    /**
     * Unreadable or invalid TOML gives null rather than an exception.
     */
    private fun toml(files: ProjectFiles, path: String): JsonNode? =
        files.read(path)?.let { runCatching { TOML.readTree(it) }.getOrNull() }

    private companion object {
        val TOML: TomlMapper = TomlMapper.builder().build()
        val VENVS = listOf(".venv", "venv")
        /**
         * Matched against the whole trimmed line, with the value ending at the first space.
         */
        val VERSION = Regex("""^version(?:_info)?\s*=\s*(\S+)$""")
        /**
         * For example, "[testenv:lint]" captures "testenv:lint".
         */
        val SECTION = Regex("""^\[([^\]]+)]$""")
        /**
         * Captures the first quoted `name=` value in the decorator line.
         */
        val SESSION_NAME = Regex("""name\s*=\s*["']([^"']+)["']""")
    }
}
