package com.altatix.compiler.structure.panel

import com.altatix.client.response.BuildPanelNodeResponse
import com.altatix.client.response.DependencyNodeResponse
import com.altatix.compiler.structure.dependency.PythonLockGraph
import com.altatix.projectmodel.TomlLines
import com.altatix.projectmodel.python.PythonDependencies
import com.altatix.projectmodel.python.Requirements
import tools.jackson.databind.JsonNode
import tools.jackson.dataformat.toml.TomlMapper

/** Reads the declared dependencies of Python projects. */
object PythonDeclared {
    private val TOML: TomlMapper = TomlMapper.builder().build()
    private val DEV = listOf("dev", "test", "lint", "doc")

    /** A declared Python dependency. */
    data class Declared(
        val group: String,
        val scope: String?,
        val name: String,
        val range: String?,
        val file: String,
        val line: Int?,
        val extras: Set<String> = emptySet(),
    )

    /** Reads the dependencies a pyproject.toml declares: project, optional, dependency groups, uv and Poetry tables. */
    fun pyproject(path: String, text: String): List<Declared> {
        // TOML that fails to parse yields no dependencies rather than an error.
        val document = runCatching { TOML.readTree(text) }.getOrNull() ?: return emptyList()
        val lines = text.lines()
        val found = ArrayList<Declared>()

        fun specs(group: String, scope: String?, node: JsonNode) {
            // Entries that are not strings are skipped.
            for (spec in node.filter { it.isString }) requirement(group, scope, spec.asString(), path, lines)?.let(found::add)
        }

        fun table(group: String, scope: String?, node: JsonNode, at: List<String>) {
            // The "python" key holds the interpreter constraint, not a package.
            for ((name, value) in node.properties().filter { it.key != "python" }) {
                // A plain string value is the range; for a table the "version" key is used, and a
                // missing or empty one gives null.
                found += Declared(group, scope, PythonDependencies.normalize(name), if (value.isString) value.asString() else value.path("version").asString().ifEmpty { null },
                    path, TomlLines.lineOf(lines, at, name), value.path("extras").values().map { it.asString() }.toSet())
            }
        }

        val project = document.path("project")
        specs("dependencies", null, project.path("dependencies"))
        // Extras get an "extra " prefix so they stay apart from a dependency group of the same
        // name.
        project.path("optional-dependencies").properties().forEach { (group, node) ->
            specs("extra $group", "extra $group", node)
        }
        document.path("dependency-groups").properties().forEach { (group, node) -> specs(group, group, node) }

        val uvDev = document.path("tool").path("uv").path("dev-dependencies")
        specs("dev", "dev", uvDev)

        val poetry = document.path("tool").path("poetry")
        table("dependencies", null, poetry.path("dependencies"), listOf("tool", "poetry", "dependencies"))
        table("dev", "dev", poetry.path("dev-dependencies"), listOf("tool", "poetry", "dev-dependencies"))
        poetry.path("group").properties().forEach { (group, node) ->
            table(group, group, node.path("dependencies"), listOf("tool", "poetry", "group", group, "dependencies"))
        }
        // First entry per group and name wins, so a name in both [project] dependencies and Poetry
        // dependencies keeps the [project] spec, and uv and Poetry dev entries merge into one
        // "dev" group.
        return found.distinctBy { it.group to it.name }
    }

    /** Reads a requirements.txt, taking the group from the file name and dev scope from a name containing one of [DEV]. */
    fun requirements(path: String, text: String): List<Declared> {
        val group = path.substringAfterLast('/')
        // For example, "requirements-dev.txt" gets scope "dev".
        val scope = if (DEV.any { group.contains(it) }) "dev" else null
        return Requirements.parse(text).map {
            Declared(group, scope, PythonDependencies.normalize(it.name), it.range, path, it.line, it.extras)
        }
    }

    /** Panel nodes, one per group, each holding its dependencies. */
    fun groups(declared: List<Declared>): List<BuildPanelNodeResponse> =
        declared.groupBy { it.group }.map { (group, items) ->
            BuildPanelNodeResponse(
                id = "dependencies:${items.first().file}:$group", label = group, kind = "group",
                detail = items.size.toString(), file = items.first().file,
                children = items.map { entry ->
                    BuildPanelNodeResponse(
                        id = "dependency:${entry.file}:$group:${entry.name}", label = entry.name, kind = "dependency",
                        detail = entry.range, file = entry.file, line = entry.line,
                        dependency = DependencyNodeResponse(entry.name, "library", version = entry.range, scope = entry.scope),
                    )
                },
            )
        }

    /** The declared Python dependencies, one per name, as the asks the lock graph is read against. */
    fun asked(declared: List<Declared>): List<PythonLockGraph.Asked> =
        declared.distinctBy { it.name }.map { PythonLockGraph.Asked(it.name, it.scope, it.range, it.extras) }

    /** One requirement spec as a declared dependency, with the line where the quoted spec is written in its file. */
    private fun requirement(group: String, scope: String?, spec: String, path: String, lines: List<String>): Declared? {
        // A spec that cannot be parsed is dropped.
        val (name, range, extras) = parse(spec) ?: return null
        // Line search finds the first line holding the spec in quotes, so an identical spec in two
        // tables gets the earlier line; the result is 1-based, or null when no quoted match
        // exists.
        val line = lines.indexOfFirst { it.contains("\"$spec\"") || it.contains("'$spec'") }.takeIf { it >= 0 }?.plus(1)
        return Declared(group, scope, name, range, path, line, extras)
    }

    /** A PEP 508 spec split into its normalized name, range and extras. */
    private fun parse(spec: String): Triple<String, String?, Set<String>>? {
        val requirement = Requirements.of(spec) ?: return null
        return Triple(PythonDependencies.normalize(requirement.name), requirement.range, requirement.extras)
    }
}
