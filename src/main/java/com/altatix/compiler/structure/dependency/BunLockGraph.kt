/*
 * Walks a bun lockfile breadth-first from one workspace. A workspace or package gets a component
 * index the first time an edge reaches it, and is queued with the node that declares its own
 * dependencies. Edge lists are appended in queue order, so `edges[i]` always belongs to component
 * i. A name missing from the lock becomes an unresolved edge, unless it is a peer or optional
 * dependency.
 */
package com.altatix.compiler.structure.dependency

import tools.jackson.core.json.JsonReadFeature
import tools.jackson.databind.json.JsonMapper

/**
 * Builds a dependency graph from a text `bun.lock` (JSON with trailing commas). The root is the
 * workspace entry of the importer; a package's dependency is found the way Node resolves it:
 * nested under the package first ("parent/child"), then under each ancestor, then hoisted.
 */
object BunLockGraph {
    private val JSON = JsonMapper.builder().enable(JsonReadFeature.ALLOW_TRAILING_COMMA).build()

    private val KINDS = listOf(
        "dependencies" to null,
        "devDependencies" to "dev",
        "optionalDependencies" to "optional",
        "peerDependencies" to "peer",
    )

    /** @param importer the workspace path relative to the lockfile's folder, "" for the root. */
    fun graph(text: String, importer: String): DependencyGraph? {
        // Text that fails to parse, or is not a JSON object, yields null rather than an exception.
        val lock = runCatching { JSON.readTree(text) }.getOrNull()?.takeIf { it.isObject } ?: return null
        val workspaces = lock.path("workspaces")
        val packages = lock.path("packages")
        val start = workspaces.get(importer)?.takeIf { it.isObject } ?: return null

        // For example, from "a/b" looking up "c" this tries "a/b/c", then "a/c", then the hoisted
        // "c". It returns null when none of them is a package key.
        fun locate(from: String, name: String): String? {
            var base = from
            while (base.isNotEmpty()) {
                if (packages.has("$base/$name")) return "$base/$name"
                base = base.substringBeforeLast('/', "")
            }
            return name.takeIf { packages.has(it) }
        }

        // The "ws:" and "lib:" prefixes keep workspaces apart from packages, so each one gets a
        // single index however many paths reach it. The importer takes index 0.
        val ids = mutableMapOf("ws:$importer" to 0)
        val components = mutableListOf(Triple(start.path("name").text() ?: importer.ifEmpty { "." }, "project", null as String?))
        // Each queue entry pairs the lock key that a node's dependencies are located from with the
        // node declaring them. The importer's key is "", so its dependencies resolve only as
        // hoisted packages.
        val queue = mutableListOf("" to start)
        val edges = mutableListOf<List<DependencyEdge>>()

        var cursor = 0
        while (cursor < queue.size) {
            val (location, declared) = queue[cursor]
            val own = cursor == 0
            cursor++
            val out = mutableListOf<DependencyEdge>()
            for ((field, scope) in KINDS) {
                // Dev dependencies only count for the project asked about.
                if (!own && scope == "dev") continue
                declared.path(field).properties().forEach { (name, spec) ->
                    val range = spec.text()
                    val key = locate(location, name)
                    if (key == null) {
                        if (scope != "peer" && scope != "optional") {
                            out += DependencyEdge(unresolved = "$name@$range", failure = "Not in bun.lock", scope = scope)
                        }
                        return@forEach
                    }
                    val entry = packages.path(key)
                    val resolution = entry.path(0).text() ?: ""
                    val at = resolution.indexOf('@', 1)
                    val version = if (at > 0) resolution.substring(at + 1) else null
                    val index = if (version != null && version.startsWith("workspace:")) {
                        val path = version.removePrefix("workspace:")
                        // A workspace path missing from `workspaces` drops the dependency without
                        // an edge.
                        val workspace = workspaces.get(path) ?: return@forEach
                        ids.getOrPut("ws:$path") {
                            components += Triple(workspace.path("name").text() ?: name, "project", null)
                            queue += key to workspace
                            queue.size - 1
                        }
                    } else {
                        ids.getOrPut("lib:$key") {
                            components += Triple(resolution.substring(0, if (at > 0) at else resolution.length).ifEmpty { name }, "library", version)
                            // Element 2 of an entry holds the package's own dependency tables.
                            queue += key to entry.path(2)
                            queue.size - 1
                        }
                    }
                    out += DependencyEdge(to = index, range = range, scope = if (own) scope else scope.takeUnless { it == "dev" })
                }
            }
            edges += out
        }
        return DependencyGraph(components.mapIndexed { i, (name, kind, version) -> DependencyComponent(name, kind, version, edges[i]) })
    }
}
