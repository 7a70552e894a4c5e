package com.altatix.projectmodel.python.task

import com.altatix.projectmodel.python.PythonDependencies
import com.altatix.projectmodel.python.Requirements
import com.altatix.projectmodel.python.ResolvedPython
import tools.jackson.databind.JsonNode
import tools.jackson.dataformat.toml.TomlMapper
import java.nio.file.Files
import java.nio.file.Path

/**
 * The tasks a Python project's configuration implies: its test runner, linter, formatter check,
 * type checker and package build, each run with the project's own interpreter.
 */
object PythonTasks {
    private val TOML: TomlMapper = TomlMapper.builder().build()

    /** Where a tool is configured: a file relative to the project and the line of its section. */
    private data class Where(val file: String, val line: Int?)

    /**
     * The tasks of the project [view], run with [python]; [files] lists the project's files relative
     * to its folder.
     */
    fun of(view: PythonView, python: ResolvedPython, files: List<String>): List<PythonTask> {
        val listed = files.toHashSet()
        val text = if ("pyproject.toml" in listed) view.read("pyproject.toml") else null
        val pyproject = text?.let { runCatching { TOML.readTree(it) }.getOrNull() }
        val tools = pyproject?.path("tool")
        val ini = INI.filter { it in listed }.associateWith { view.read(it)?.lines().orEmpty() }
        val interpreter = python.interpreter.toString()

        /** The first place that configures a tool: `[tool.<name>]`, one of its own files, or an ini section. */
        fun configured(name: String?, own: List<String>, sections: List<Pair<String, String>>): Where? {
            if (name != null && tools?.has(name) == true) {
                return Where("pyproject.toml", section(text.lines(), "tool.$name"))
            }
            own.firstOrNull { it in listed }?.let { return Where(it, 1) }
            return sections.firstNotNullOfOrNull { (file, header) ->
                ini[file]?.let { section(it, header) }?.let { Where(file, it) }
            }
        }

        fun task(id: String, label: String, where: Where?, module: String?, command: List<String>, needs: Map<String, String> = emptyMap()) =
            PythonTask(
                id = id,
                label = label,
                detail = listOfNotNull(id, where?.file).joinToString(" · "),
                command = command,
                file = where?.let { view.path(it.file) },
                line = where?.line,
                missing = module?.let { missing(it, python) },
                needs = needs,
            )

        val tasks = ArrayList<PythonTask>()

        val pytest = configured(
            "pytest", listOf("pytest.ini", "conftest.py"),
            listOf("setup.cfg" to "tool:pytest", "tox.ini" to "pytest"),
        ) ?: declaredIn(view, text, listed, "pytest")?.let { Where(it, null) }
        val tests = files.filter { TEST.matches(it.substringAfterLast('/')) }
        if (pytest != null) {
            tasks += task("pytest", "test", pytest, "pytest", listOf(interpreter, "-m", "pytest"))
        } else if (tests.isNotEmpty()) {
            val start = if (tests.any { it.startsWith("tests/") }) listOf("-s", "tests", "-t", ".") else emptyList()
            tasks += task("unittest", "test", null, null, listOf(interpreter, "-m", "unittest", "discover") + start)
        }

        val ruff = configured("ruff", listOf("ruff.toml", ".ruff.toml"), emptyList())
        val flake8 = configured(null, listOf(".flake8"), listOf("setup.cfg" to "flake8", "tox.ini" to "flake8"))
        when {
            ruff != null -> tasks += task("ruff", "lint", ruff, "ruff", listOf(interpreter, "-m", "ruff", "check", "."))
            flake8 != null -> tasks += task("flake8", "lint", flake8, "flake8", listOf(interpreter, "-m", "flake8"))
        }

        configured("black", emptyList(), emptyList())?.let {
            tasks += task("black", "format check", it, "black", listOf(interpreter, "-m", "black", "--check", "."))
        }

        val mypy = configured("mypy", listOf("mypy.ini", ".mypy.ini"), listOf("setup.cfg" to "mypy"))
        val pyright = configured("pyright", listOf("pyrightconfig.json"), emptyList())
        when {
            // Files named in the configuration are checked; otherwise the whole folder.
            mypy != null -> tasks += task(
                "mypy", "type check", mypy, "mypy",
                listOf(interpreter, "-m", "mypy") + if (tools?.path("mypy")?.has("files") == true) emptyList() else listOf("."),
            )
            pyright != null -> tasks += task("pyright", "type check", pyright, null, listOf("pyright"))
        }

        val system = pyproject?.path("build-system")?.takeIf { it.isObject }
        if (system != null || "setup.py" in listed) {
            val where = if (system != null) Where("pyproject.toml", section(text.lines(), "build-system")) else Where("setup.py", null)
            tasks += task("build", "build", where, "build", listOf(interpreter, "-m", "build"), needs(system, view, listed))
        }
        return tasks
    }

    /** The programs a build backend calls: Rust's cargo for maturin, CMake for scikit-build, … */
    private fun needs(system: JsonNode?, view: PythonView, listed: Set<String>): Map<String, String> {
        val requires = system?.path("requires")?.mapNotNull { node ->
            Requirements.of(node.asString())?.let { PythonDependencies.normalize(it.name) }
        }.orEmpty() + listOfNotNull(system?.path("build-backend")?.asString()?.substringBefore('.')?.let(PythonDependencies::normalize))
        val needs = LinkedHashMap<String, String>()
        if ("maturin" in requires || "setuptools-rust" in requires) needs["cargo"] = "builds"
        if ("scikit-build-core" in requires || "scikit-build" in requires) needs["cmake"] = "builds"
        if ("meson-python" in requires || "mesonpy" in requires) {
            needs["meson"] = "builds"
            needs["ninja"] = "builds"
        }
        // A setup.py that declares C extensions compiles them.
        val setup = if ("setup.py" in listed) view.read("setup.py") else null
        if (setup != null && (setup.contains("Extension(") || setup.contains("ext_modules"))) needs["cc"] = "builds"
        return needs
    }

    /** The file (pyproject.toml or a requirements file) that declares [name] as a dependency, or null. */
    private fun declaredIn(view: PythonView, pyproject: String?, listed: Set<String>, name: String): String? {
        if (pyproject != null && Regex("[\"']${Regex.escape(name)}(?![\\w.-])").containsMatchIn(pyproject)) return "pyproject.toml"
        return listed.filter { !it.contains('/') && it.startsWith("requirements") && it.endsWith(".txt") }.sorted().firstOrNull { file ->
            view.read(file)?.let(Requirements::parse).orEmpty().any { PythonDependencies.normalize(it.name) == name }
        }
    }

    /**
     * A note when the project's environment lacks [module]; null when it has it or when the
     * interpreter belongs to no environment, which cannot be looked into.
     */
    private fun missing(module: String, python: ResolvedPython): String? {
        val environment = python.environment ?: return null
        val sites = buildList {
            add(environment.resolve("Lib").resolve("site-packages"))
            runCatching {
                Files.list(environment.resolve("lib")).use { stream ->
                    stream.filter { it.fileName.toString().startsWith("python") }.forEach { add(it.resolve("site-packages")) }
                }
            }
        }
        val installed = sites.any { site: Path ->
            Files.isDirectory(site.resolve(module)) || Files.isRegularFile(site.resolve("$module.py"))
        }
        return if (installed) null else "$module is not installed in ${environment.fileName}."
    }

    /** The 1-based line of the `[name]` header, or of a header of a table below it (`[name.sub]`). */
    private fun section(lines: List<String>, name: String): Int? =
        lines.indexOfFirst { line ->
            val header = line.trim()
            header.startsWith("[") && header.removePrefix("[").removePrefix("[").trim().let {
                it.startsWith("$name]") || it.startsWith("$name.")
            }
        }.takeIf { it >= 0 }?.plus(1)

    private val INI = listOf("setup.cfg", "tox.ini")
    private val TEST = Regex("test_.*\\.py|.*_test\\.py")
}
