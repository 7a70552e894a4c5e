/*
 * Resolves a yarn.lock into a DependencyGraph rooted at the importer folder. The text is parsed,
 * as berry or classic, into a map from every spec key to a shared Entry. graph then walks from the
 * importer's declared dependencies and numbers each component when an edge first reaches it. Each
 * new component registers a deferred edge builder, and a cursor loop runs them in registration
 * order so edge lists line up with component numbers. Workspace packages become project components
 * expanded through ownOf, and lock entries become library components.
 */
package com.altatix.compiler.structure.dependency

import tools.jackson.dataformat.yaml.YAMLMapper

/**
 * Builds a dependency graph from a `yarn.lock`, classic (v1, its own line format) or berry (v2+,
 * YAML). yarn.lock records no importers, so the caller passes the project's own declared
 * dependencies and the workspace folders, read from package.json.
 */
object YarnLockGraph {
    /** One dependency a package.json declares; [scope] is null, "dev", "peer" or "optional". */
    data class Own(val name: String, val scope: String?, val range: String)

    private val YAML = YAMLMapper.builder().build()

    private class Entry(val name: String, val version: String?, val dependencies: Map<String, String>, val optional: Map<String, String>)

    /**
     * @param importer the project folder relative to the lockfile's folder, "" for the root.
     * @param workspaces package name → folder relative to the lockfile's folder.
     * @param ownOf a workspace folder's own declared dependencies.
     */
    fun graph(
        text: String,
        importer: String,
        own: List<Own>,
        workspaces: Map<String, String>,
        ownOf: (String) -> List<Own>,
    ): DependencyGraph? {
        /**
         * Berry lockfiles have a __metadata block at column 0; anything else is read as classic.
         */
        val isBerry = text.lineSequence().any { it.startsWith("__metadata:") }
        val entries = (if (isBerry) berry(text) else classic(text)) ?: return null
        /**
         * Berry keys spell the npm protocol, so lodash with ^4.17.0 looks up "lodash@npm:^4.17.0";
         * ranges holding a colon, and all classic ranges, are used as written.
         */
        fun key(name: String, range: String) =
            if (isBerry && ':' !in range) "$name@npm:$range" else "$name@$range"

        /**
         * Maps folder to package name; when two names share a folder the later one wins.
         */
        val folders = workspaces.entries.associate { it.value to it.key }
        val ids = mutableMapOf<String, Int>()
        /**
         * Component 0 takes the importer's workspace name, else its folder, else "." for the root
         * folder.
         */
        val names = mutableListOf(folders[importer] ?: importer.ifEmpty { "." })
        val kinds = mutableListOf("project")
        val versions = mutableListOf<String?>(null)
        /**
         * pending[i] builds the edges of component i + 1; index appends to all four lists
         * together.
         */
        val pending = mutableListOf<() -> List<DependencyEdge>>()
        /**
         * A workspace that depends back on the importer then links to component 0 instead of to a
         * second copy.
         */
        ids["ws:$importer"] = 0

        /**
         * expand is only stored, not run, so a cycle ends at the id lookup.
         */
        fun index(id: String, name: String, kind: String, version: String?, expand: () -> List<DependencyEdge>): Int =
            ids.getOrPut(id) {
                names += name
                kinds += kind
                versions += version
                pending += expand
                names.size - 1
            }

        /**
         * edge and these lambdas call each other; both are assigned before the first call below.
         */
        lateinit var edgesOf: (Entry) -> List<DependencyEdge>
        lateinit var projectEdges: (List<Own>, Boolean) -> List<DependencyEdge>

        fun edge(name: String, range: String, scope: String?): DependencyEdge? {
            // A workspace: range resolves by package name, else by the folder after the prefix
            // when that folder is a known one; a name listed in workspaces is a workspace whatever
            // its range.
            val folder = if (range.startsWith("workspace:")) workspaces[name] ?: range.removePrefix("workspace:").takeIf { it in folders } else workspaces[name]
            if (folder != null) {
                val to = index("ws:$folder", name, "project", null) { projectEdges(ownOf(folder), false) }
                return DependencyEdge(to = to, range = range, scope = scope)
            }
            val entry = entries[key(name, range)]
            if (entry == null) {
                // Missing optional and peer dependencies are skipped; other missing ones are reported.
                if (scope == "optional" || scope == "peer") return null
                return DependencyEdge(unresolved = "$name@$range", failure = "Not in yarn.lock", scope = scope)
            }
            // Keying by name and version merges every spec that resolves to the same entry into
            // one component.
            val to = index("lib:${entry.name}@${entry.version}", entry.name, "library", entry.version) { edgesOf(entry) }
            return DependencyEdge(to = to, range = range, scope = scope)
        }

        edgesOf = { entry ->
            entry.dependencies.mapNotNull { (name, range) -> edge(name, range, null) } +
                entry.optional.mapNotNull { (name, range) -> edge(name, range, "optional") }
        }
        // Dev dependencies count only for the project asked about.
        projectEdges = { declared, root ->
            declared.filter { root || it.scope != "dev" }.mapNotNull { edge(it.name, it.range, it.scope) }
        }

        /**
         * Only the importer's call passes true and keeps dev deps; pending may grow while the loop
         * runs.
         */
        val edges = mutableListOf(projectEdges(own, true))
        var cursor = 0
        while (cursor < pending.size) edges += pending[cursor++]()
        return DependencyGraph(names.indices.map { DependencyComponent(names[it], kinds[it], versions[it], edges[it]) })
    }

    /** The package name of a spec such as `a@^1` or `@scope/a@npm:^1`. */
    private fun nameOf(spec: String): String {
        // Starting at index 1 skips a scope's leading '@', so "@scope/a@npm:^1" gives "@scope/a";
        // a spec with no later '@' is returned whole.
        val at = spec.indexOf('@', 1)
        return if (at < 0) spec else spec.substring(0, at)
    }

    private fun berry(text: String): Map<String, Entry>? {
        val root = runCatching { YAML.readTree(text) }.getOrNull()?.takeIf { it.isObject } ?: return null
        val entries = mutableMapOf<String, Entry>()
        for ((keys, value) in root.properties()) {
            if (keys == "__metadata" || !value.isObject) continue
            // A key such as "a@npm:^1, a@npm:^1.2" maps each spec to one shared Entry named after
            // the first.
            val specs = keys.split(',').map { it.trim() }
            val meta = value.path("dependenciesMeta")
            val all = value.path("dependencies").properties().associate { (n, r) -> n to (r.text() ?: "") }
            // Dependencies flagged optional in dependenciesMeta are moved from the regular map
            // into optional.
            val optional = all.filterKeys { meta.path(it).path("optional").asBoolean(false) }
            val entry = Entry(nameOf(specs.first()), value.get("version").text(), all - optional.keys, optional)
            specs.forEach { entries[it] = entry }
        }
        return entries
    }

    /** The classic format: unindented key lines, two-space fields, four-space dependency lines. */
    private fun classic(text: String): Map<String, Entry>? {
        val entries = mutableMapOf<String, Entry>()
        var specs = emptyList<String>()
        var version: String? = null
        var dependencies = mutableMapOf<String, String>()
        var optional = mutableMapOf<String, String>()
        var table: MutableMap<String, String>? = null
        fun close() {
            if (specs.isEmpty()) return
            val entry = Entry(nameOf(specs.first()), version, dependencies, optional)
            specs.forEach { entries[it] = entry }
            specs = emptyList()
        }
        fun unquote(s: String) = s.trim().removeSurrounding("\"")
        for (line in text.lines()) {
            if (line.isBlank() || line.trimStart().startsWith("#")) continue
            when {
                !line.startsWith(" ") && line.endsWith(":") -> {
                    close()
                    specs = line.removeSuffix(":").split(',').map(::unquote)
                    version = null
                    dependencies = mutableMapOf()
                    optional = mutableMapOf()
                    table = null
                }
                // Tested before the two-space case, since four-space lines also start with two
                // spaces.
                line.startsWith("    ") -> {
                    val field = line.trim()
                    // A quoted name ends just past its closing quote, else at the first space:
                    // "@babel/core" "^7.0.0" gives @babel/core and ^7.0.0; with no closing quote
                    // or no space, cut is 0 or less and the line is skipped.
                    val cut = if (field.startsWith("\"")) field.indexOf('"', 1) + 1 else field.indexOf(' ')
                    if (cut > 0) table?.put(unquote(field.substring(0, cut)), unquote(field.substring(cut)))
                }
                line.startsWith("  ") -> {
                    val field = line.trim()
                    // Any other two-space field closes the table, so four-space lines under it are
                    // ignored.
                    table = when (field) {
                        "dependencies:" -> dependencies
                        "optionalDependencies:" -> optional
                        else -> null
                    }
                    if (field.startsWith("version ")) version = unquote(field.removePrefix("version "))
                }
            }
        }
        close()
        // Text with no entries and no v1 header yields null; an empty v1 lockfile yields an empty
        // map.
        return entries.takeIf { it.isNotEmpty() || text.contains("yarn lockfile v1") }
    }
}
