package com.altatix.compiler.structure.dependency

import com.altatix.client.Json
import tools.jackson.databind.JsonNode

/**
 * Builds a dependency graph from a `package-lock.json`. Components are packages keyed by their `packages` location
 * path, so scoped and duplicate-name packages stay distinct. Edges are resolved by walking up the directory tree
 * (local `node_modules`, then ancestors); unresolved names become [DependencyEdge.unresolved] = "name@declared-range".
 * Linked (`link:true`) packages are unwrapped to the package they resolve to.
 */
object NpmLockGraph {
    private val KINDS = listOf(
        "dependencies" to null,
        "devDependencies" to "dev",
        "optionalDependencies" to "optional",
        "peerDependencies" to "peer",
    )

    /** @param importer the `packages` key of the root project. */
    fun graph(text: String, importer: String): DependencyGraph? {
        // Malformed JSON gives null rather than an exception.
        val root = runCatching { Json.mapper.readTree(text) }.getOrNull()
        val packages = root?.get("packages")?.takeIf { it.isObject } ?: return null
        val start = packages[importer] ?: return null

        val ids = mutableMapOf<String, Int>()
        val queue = mutableListOf<Pair<String, JsonNode>>()
        val edges = mutableListOf<List<DependencyEdge>>()
        ids["path:$importer"] = 0
        queue += importer to start

        fun locate(from: String, name: String): String? {
            var base: String? = from
            while (base != null) {
                val candidate = if (base.isEmpty()) "node_modules/$name" else "$base/node_modules/$name"
                if (packages.has(candidate)) return candidate
                base = parent(base)
            }
            return null
        }

        var cursor = 0
        // The queue grows while it is walked, and each component is visited exactly once.
        while (cursor < queue.size) {
            val (location, value) = queue[cursor]
            val own = cursor == 0
            cursor++
            val out = mutableListOf<DependencyEdge>()
            for ((field, scope) in KINDS) {
                // Dev dependencies only count for the root project.
                if (!own && scope == "dev") continue
                value.path(field).properties().forEach { (name, spec) ->
                    val located = locate(location, name)
                    if (located == null) {
                        // Missing optional and peer dependencies are skipped; other missing ones are reported.
                        if (scope != "peer" && scope != "optional") {
                            out += DependencyEdge(to = null, unresolved = "$name@${spec.asString()}", failure = "Not in package-lock.json", scope = scope)
                        }
                        return@forEach
                    }
                    var detail = packages[located]
                    var resolved = located
                    if (detail.path("link").asBoolean(false)) {
                        resolved = detail.path("resolved").asString()
                        // If the link target has no entry of its own, the link's entry is kept.
                        detail = packages[resolved] ?: detail
                    }
                    val key = if ("node_modules/" in resolved) "lib:$name@${detail.path("version").asString()}" else "path:$resolved"
                    // A new key's index is its queue position, so edges[index] and components line
                    // up; the importer was seeded as 0 to match queue[0].
                    val index = ids.getOrPut(key) {
                        queue += resolved to detail
                        queue.size - 1
                    }
                    out += DependencyEdge(to = index, range = spec.asString(), scope = if (own) scope else scope.takeUnless { it == "dev" })
                }
            }
            edges += out
        }

        val components = queue.mapIndexed { index, (location, value) ->
            val library = "node_modules/" in location
            DependencyComponent(
                name = if (library) location.substringAfterLast("node_modules/") else value.path("name").asString().ifEmpty { location.ifEmpty { "." } },
                kind = if (library) "library" else "project",
                version = if (library) value.path("version").asString() else null,
                dependencies = edges[index],
            )
        }
        return DependencyGraph(components)
    }

    /** The enclosing package location of [at], `""` for the root, or null once past the root. */
    private fun parent(at: String): String? {
        if (at.isEmpty()) return null
        // For example, "node_modules/a/node_modules/b" gives "node_modules/a", and
        // "node_modules/a" gives "" (the root).
        val cut = at.lastIndexOf("/node_modules/")
        return if (cut >= 0) at.substring(0, cut) else ""
    }
}
