package com.altatix.compiler.structure.dependency

import tools.jackson.databind.JsonNode
import tools.jackson.dataformat.yaml.YAMLMapper

/**
 * Builds a dependency graph from a `pnpm-lock.yaml` (lockfile v5, v6 and v9). The root is the
 * importer; a `link:` version is a workspace project, anything else a package whose transitive
 * dependencies come from `snapshots` (v9) or `packages` (v5, v6).
 */
object PnpmLockGraph {
    private val YAML = YAMLMapper.builder().build()

    private val TABLES = listOf("dependencies" to null, "devDependencies" to "dev", "optionalDependencies" to "optional")

    /** @param importer the importer path relative to the lockfile's folder, "." for the root. */
    fun graph(text: String, importer: String): DependencyGraph? {
        val lock = runCatching { YAML.readTree(text) }.getOrNull()?.takeIf { it.isObject } ?: return null
        val major = lock.get("lockfileVersion").text()?.substringBefore('.')?.toIntOrNull() ?: return null
        val importers = lock.path("importers")
        fun importerOf(path: String): JsonNode? =
            importers.get(path) ?: lock.takeIf { path == "." && !importers.isObject }
        val start = importerOf(importer) ?: return null
        val packages = lock.path("packages")
        val snapshots = if (major >= 9) lock.path("snapshots") else packages

        // The lock key of a package at a resolved version: "name@1.0.0(peer@1)" (v9),
        // "/name@1.0.0(peer@1)" (v6) or "/name/1.0.0_peer@1" (v5). A version that is itself a key
        // (an alias, "/other@1.0.0" or "other@1.0.0") is used as it is.
        fun keyOf(name: String, version: String): String = when {
            major >= 9 -> if (version.first().isDigit()) "$name@$version" else version
            version.startsWith("/") -> version
            major >= 6 -> "/$name@$version"
            else -> "/$name/$version"
        }
        fun plain(version: String) = version.substringBefore('(').substringBefore('_')

        val ids = mutableMapOf<String, Int>()
        val names = mutableListOf(start.path("name").text() ?: importer)
        val kinds = mutableListOf("project")
        val versions = mutableListOf<String?>(null)
        val sources = mutableListOf<() -> List<DependencyEdge>>()
        ids["importer:$importer"] = 0

        fun component(id: String, name: String, kind: String, version: String?, edges: () -> List<DependencyEdge>) =
            ids.getOrPut(id) {
                names += name
                kinds += kind
                versions += version
                sources += edges
                names.size - 1
            }

        lateinit var importerEdges: (String, JsonNode, Boolean) -> List<DependencyEdge>
        lateinit var packageEdges: (JsonNode) -> List<DependencyEdge>

        fun edge(from: String, name: String, version: String, range: String?, scope: String?): DependencyEdge? {
            if (version.startsWith("link:")) {
                val path = normalize(if (from == ".") version.removePrefix("link:") else "$from/${version.removePrefix("link:")}")
                val linked = importerOf(path)
                    ?: return DependencyEdge(unresolved = "$name@${range ?: version}", failure = NOT_IN_LOCK, scope = scope)
                val to = component("importer:$path", name, "project", null) { importerEdges(path, linked, false) }
                return DependencyEdge(to = to, range = range, scope = scope)
            }
            val key = version.takeIf { it.isNotEmpty() }?.let { keyOf(name, it) }
            val entry = key?.let { snapshots.get(it) ?: packages.get(it) }
            if (key == null || entry == null) {
                if (scope == "optional") return null
                return DependencyEdge(unresolved = "$name@${range ?: version}", failure = NOT_IN_LOCK, scope = scope)
            }
            // An alias names the real package in its version: "other@1.0.0" or "/other@1.0.0".
            val alias = !version.first().isDigit()
            val bare = key.removePrefix("/")
            val real = if (alias) bare.substring(0, bare.indexOf('@', 1).let { if (it > 0) it else bare.length }) else name
            val resolved = if (alias) bare.removePrefix(real).removePrefix("@") else version
            val to = component("lib:${plain(key)}", real, "library", plain(resolved)) { packageEdges(entry) }
            return DependencyEdge(to = to, range = range, scope = scope)
        }

        importerEdges = { path, node, root ->
            val specifiers = node.path("specifiers")
            TABLES.filter { root || it.second != "dev" }.flatMap { (table, scope) ->
                node.path(table).properties().mapNotNull { (name, value) ->
                    // v6 and v9 hold {specifier, version}; v5 the bare version with a separate specifiers map.
                    val version = (if (value.isObject) value.get("version").text() else value.text()) ?: return@mapNotNull null
                    val range = if (value.isObject) value.get("specifier").text() else specifiers.get(name).text()
                    edge(path, name, version, range, scope)
                }
            }
        }
        packageEdges = { entry ->
            listOf("dependencies" to null, "optionalDependencies" to "optional").flatMap { (table, scope) ->
                entry.path(table).properties().mapNotNull { (name, value) ->
                    value.text()?.let { edge(".", name, it, null, scope) }
                }
            }
        }

        val edges = mutableListOf(importerEdges(importer, start, true))
        var cursor = 0
        while (cursor < sources.size) edges += sources[cursor++]()
        return DependencyGraph(names.indices.map { DependencyComponent(names[it], kinds[it], versions[it], edges[it]) })
    }

    /** "apps/site/../lib" → "apps/lib"; "." for the lockfile's folder. */
    private fun normalize(path: String): String {
        val parts = ArrayDeque<String>()
        for (part in path.split('/')) when (part) {
            "", "." -> {}
            ".." -> parts.removeLastOrNull()
            else -> parts.addLast(part)
        }
        return parts.joinToString("/").ifEmpty { "." }
    }

    private const val NOT_IN_LOCK = "Not in pnpm-lock.yaml"
}
