package com.altatix.compiler.structure.dependency

import tools.jackson.dataformat.toml.TomlMapper

/**
 * Builds a dependency graph from a `Cargo.lock`. The root is the package named after the crate
 * that has no `source`; dependencies are walked breadth-first, a package with a `source` being a
 * library and one without (a path or workspace member) a project.
 */
object CargoLockGraph {
    /** What the crate's manifest asks for a dependency: its dev/build [scope] and version requirement. */
    data class Asked(val scope: String?, val requested: String?)

    private val TOML = TomlMapper.builder().build()

    private class Package(val name: String, val version: String?, val source: String?, val dependencies: List<String>)

    fun graph(text: String, root: String, asked: Map<String, Asked>): DependencyGraph? {
        val lock = runCatching { TOML.readTree(text) }.getOrNull() ?: return null
        val packages = lock.path("package").filter { it.isObject }.map { entry ->
            Package(
                name = entry.get("name").text() ?: "",
                version = entry.get("version").text(),
                source = entry.get("source").text(),
                dependencies = entry.path("dependencies").mapNotNull { it.text() },
            )
        }
        val start = packages.indexOfFirst { it.name == root && it.source == null }
        if (start < 0) return null

        // "name", "name 1.2.3" or "name 1.2.3 (registry+…)": a bare name is the only package so
        // named, otherwise the version and then the source decide.
        fun find(spec: String): Int? {
            val parts = spec.trim().split(' ')
            val version = parts.getOrNull(1)
            val source = parts.getOrNull(2)?.removeSurrounding("(", ")")
            return packages.indices.firstOrNull { i ->
                val p = packages[i]
                p.name == parts[0] && (version == null || p.version == version) && (source == null || p.source == source)
            }
        }

        val ids = mutableMapOf(start to 0)
        val queue = mutableListOf(start)
        val edges = mutableListOf<List<DependencyEdge>>()
        var cursor = 0
        while (cursor < queue.size) {
            val own = cursor == 0
            val at = packages[queue[cursor++]]
            val out = mutableListOf<DependencyEdge>()
            val named = mutableSetOf<String>()
            for (spec in at.dependencies) {
                val name = spec.substringBefore(' ')
                named += name
                val wanted = if (own) asked[name] else null
                val target = find(spec)
                if (target == null) {
                    out += DependencyEdge(unresolved = "$name@${wanted?.requested ?: "*"}", failure = NOT_IN_LOCK, scope = wanted?.scope)
                    continue
                }
                val index = ids.getOrPut(target) {
                    queue += target
                    queue.size - 1
                }
                out += DependencyEdge(to = index, range = wanted?.requested, scope = wanted?.scope)
            }
            // What the manifest asks for and the lock does not hold yet (an edit not locked).
            if (own) {
                for ((name, wanted) in asked) {
                    if (name !in named) out += DependencyEdge(unresolved = "$name@${wanted.requested ?: "*"}", failure = NOT_IN_LOCK, scope = wanted.scope)
                }
            }
            edges += out
        }
        return DependencyGraph(queue.mapIndexed { index, at ->
            val p = packages[at]
            DependencyComponent(p.name, if (p.source == null) "project" else "library", p.version, edges[index])
        })
    }

    private const val NOT_IN_LOCK = "Not in Cargo.lock"
}
