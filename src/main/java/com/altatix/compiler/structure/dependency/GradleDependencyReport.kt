package com.altatix.compiler.structure.dependency

import com.altatix.client.Json
import tools.jackson.databind.JsonNode

/**
 * Parses the dependency graph records printed by the [TASK] task, one record per line after
 * [MARK].
 */
object GradleDependencyReport {

    /** Gradle task that writes the graph records this parser reads. */
    const val TASK = "appDependencyTree"

    /** Prefix of each dependency-graph record line. */
    const val MARK = "@app-dependencies "

    /** Groups [output] into project -> configuration -> graph, in output order. */
    fun parse(output: String): Map<String, Map<String, DependencyGraph>> {
        // Insertion order follows the output. A repeated project and configuration pair keeps its
        // first position but takes the later graph.
        val projects = LinkedHashMap<String, MutableMap<String, DependencyGraph>>()
        for (line in output.lineSequence()) {
            if (!line.startsWith(MARK)) continue
            // Lines whose payload is not valid JSON are skipped, as are records without a project
            // or a configuration.
            val json = runCatching { Json.mapper.readTree(line.substring(MARK.length)) }
                .getOrNull() ?: continue
            val project = json.get("project")?.asString() ?: continue
            val configuration = json.get("configuration")?.asString() ?: continue
            projects.getOrPut(project) { LinkedHashMap() }[configuration] =
                graph(project, configuration, json)
        }
        return projects
    }

    private fun graph(project: String, configuration: String, json: JsonNode): DependencyGraph {
        // An error record replaces the whole graph for that configuration, and any components
        // listed in it are ignored.
        val error = json.get("error")?.asString()
        if (error != null) {
            // The configuration failed to resolve, so it is reported as a failed edge of the project.
            return DependencyGraph(
                components = listOf(
                    DependencyComponent(
                        name = project,
                        kind = "project",
                        dependencies = listOf(
                            DependencyEdge(to = null, unresolved = configuration, failure = error),
                        ),
                    ),
                ),
            )
        }

        val records = json.get("components")?.toList() ?: emptyList()
        // Every edge points at a component by index, so all components must exist before any are
        // connected.
        val components =
            records.map { component(it) }
        return DependencyGraph(
            components = records.mapIndexed { index, record ->
                val deps = record.get("deps")?.toList() ?: emptyList()
                components[index].copy(
                    dependencies = deps.map { edge ->
                        val requested = edge.get("requested")?.asString()
                        // An index that is not a number or falls outside the component list
                        // becomes an unresolved edge instead of throwing.
                        val target = edge.get("to")?.takeIf { it.isNumber }?.asInt()
                            ?.takeIf { it in components.indices }
                        if (target == null) {
                            // No resolvable target: keep what was requested and why it failed.
                            DependencyEdge(
                                to = null,
                                unresolved = requested,
                                failure = edge.get("failure")?.asString(),
                            )
                        } else {
                            DependencyEdge(
                                to = target,
                                requested = requested?.let { version(it, components[target]) },
                            )
                        }
                    },
                )
            },
        )
    }

    private fun component(record: JsonNode): DependencyComponent =
        when {
            // A record carrying both keys is read as a project.
            record.has("project") -> DependencyComponent(record.get("project").asString(), "project")
            record.has("module") -> DependencyComponent(
                record.get("module").asString(),
                "library",
                record.get("version")?.asString()?.ifBlank { null },
            )
            else -> DependencyComponent(record.get("other")?.asString() ?: "unknown", "library")
        }

    /**
     * The requested version where it differs from the chosen component; `null` for projects and
     * for requests that name the component without a version.
     */
    private fun version(requested: String, chosen: DependencyComponent): String? {
        if (chosen.kind == "project" || requested.startsWith("project ")) return null
        if (requested == chosen.name) return null
        // Example: with chosen "g:a", requested "g:a:1.0" gives "1.0", "g:a:" gives null, and a
        // different name such as "g:b:2.0" is returned whole.
        if (requested.startsWith("${chosen.name}:")) {
            return requested.substring(chosen.name.length + 1).ifBlank { null }
        }
        return requested
    }
}
