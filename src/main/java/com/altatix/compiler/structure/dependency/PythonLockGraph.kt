/*
 * Turns a uv.lock or poetry.lock text into a DependencyGraph whose component 0 is the project.
 * Each reader maps the TOML into Package records with base and per-extra Dep lists. It also builds
 * a list of the root's direct deps and hands both to walk. walk first uses a queue to settle which
 * extras each reached package needs. It then numbers components breadth-first in discovery order
 * and builds their edges from those settled extras. Unparseable text gives null, and for uv so
 * does a root that is absent from the lock.
 */
package com.altatix.compiler.structure.dependency

import com.altatix.projectmodel.python.PythonDependencies
import tools.jackson.databind.JsonNode
import tools.jackson.dataformat.toml.TomlMapper

/**
 * Builds dependency graphs from a `uv.lock` or a `poetry.lock`. Package names are compared in
 * their normalized (PEP 503) form; an extra asked on an edge brings the target's optional
 * dependencies of that extra.
 */
object PythonLockGraph {
    /** One declared dependency: normalized [name], its [scope], specifier [range] and the extras it asks for. */
    data class Asked(val name: String, val scope: String?, val range: String?, val extras: Set<String>)

    private val TOML = TomlMapper.builder().build()

    /**
     * version, when set, pins an exact lock entry; range and scope are copied onto the edge;
     * extras are those asked of the target.
     */
    private class Dep(val name: String, val version: String?, val extras: Set<String>, val range: String?, val scope: String?)

    private class Package(
        val name: String,
        val version: String?,
        val project: Boolean,
        val base: List<Dep>,
        val extras: Map<String, List<Dep>>,
    )

    fun uv(text: String, root: String): DependencyGraph? {
        val lock = runCatching { TOML.readTree(text) }.getOrNull() ?: return null
        val entries = lock.path("package").filter { it.isObject }
        /**
         * Entries whose name has no text are dropped; range comes only from ranges, so non-root
         * packages get none.
         */
        fun deps(list: JsonNode, scope: String?, ranges: Map<String, String>) = list.mapNotNull { dep ->
            val name = dep.get("name").text()?.let(PythonDependencies::normalize) ?: return@mapNotNull null
            Dep(name, dep.get("version").text(), dep.path("extra").mapNotNull { it.text() }.toSet(), ranges[name], scope)
        }
        /**
         * packages is mapped one-to-one from entries, so an index found in one addresses the same
         * package in the other; project is set by an editable or virtual key in the source table.
         */
        val packages = entries.map { entry ->
            val source = entry.path("source")
            Package(
                name = PythonDependencies.normalize(entry.get("name").text() ?: ""),
                version = entry.get("version").text(),
                project = source.has("editable") || source.has("virtual"),
                base = deps(entry.path("dependencies"), null, emptyMap()),
                extras = entry.path("optional-dependencies").properties().associate { (extra, list) -> extra to deps(list, null, emptyMap()) },
            )
        }
        val name = PythonDependencies.normalize(root)
        /**
         * The first entry with the name wins; passing its index to walk keeps find from resolving
         * an edge back to the root.
         */
        val start = packages.indexOfFirst { it.name == name }
        if (start < 0) return null
        val entry = entries[start]
        val metadata = entry.path("metadata")
        fun specifiers(list: JsonNode): Map<String, String> = list.mapNotNull { spec ->
            val dep = spec.get("name").text()?.let(PythonDependencies::normalize) ?: return@mapNotNull null
            spec.get("specifier").text()?.let { dep to it }
        }.toMap()
        /**
         * Maps each normalized name to its specifier, so a requires-dist item requests with ">=2"
         * gives the root's requests edge the range ">=2".
         */
        val declared = specifiers(metadata.path("requires-dist"))
        /**
         * Every extra of the root is included with scope "extra <name>"; each dev group uses its
         * group name as scope and its requires-dev specifiers as ranges.
         */
        val rootDeps = deps(entry.path("dependencies"), null, declared) +
            entry.path("optional-dependencies").properties().flatMap { (extra, list) -> deps(list, "extra $extra", declared) } +
            entry.path("dev-dependencies").properties().flatMap { (group, list) ->
                deps(list, group, specifiers(metadata.path("requires-dev").path(group)))
            }
        val own = packages[start]
        return walk(packages, rootDeps, own.name, own.version, start, "Not in uv.lock")
    }

    /**
     * poetry.lock has no entry for the project here, so its direct deps come from asked and walk
     * gets no root index to skip.
     */
    fun poetry(text: String, root: String, asked: List<Asked>): DependencyGraph? {
        val lock = runCatching { TOML.readTree(text) }.getOrNull() ?: return null
        if (!lock.isObject) return null
        val packages = lock.path("package").filter { it.isObject }.map { entry ->
            val specs = entry.path("dependencies").properties().flatMap { (dep, spec) ->
                // A spec is a string, a table, or an array of tables for different markers.
                val all = if (spec.isArray) spec.toList() else listOf(spec)
                all.map { one ->
                    val optional = one.isObject && one.path("optional").asBoolean(false)
                    val range = if (one.isObject) one.get("version").text() else one.text()
                    val extras = one.path("extras").mapNotNull { it.text() }.toSet()
                    optional to Dep(PythonDependencies.normalize(dep), null, extras, range, null)
                }
            }.distinctBy { it.second.name }
            // distinctBy kept only the first marker variant per name, and that variant decides
            // whether the dependency is optional; optional feeds the extras lookup below.
            val optional = specs.filter { it.first }.associate { it.second.name to it.second }
            // An extra's requirement is cut at its first space, bracket, paren, ';' or comparison
            // sign, so "pysocks (>=1.5.6)" gives pysocks; a requirement naming no optional
            // dependency is dropped.
            Package(
                name = PythonDependencies.normalize(entry.get("name").text() ?: ""),
                version = entry.get("version").text(),
                project = entry.path("source").get("type").text() == "directory",
                base = specs.filterNot { it.first }.map { it.second },
                // An extra lists "name (spec)" requirements; each brings that optional dependency.
                extras = entry.path("extras").properties().associate { (extra, list) ->
                    extra to list.mapNotNull { requirement ->
                        requirement.text()?.let { optional[PythonDependencies.normalize(it.trim().split(' ', '[', '(', ';', '<', '>', '=', '!', '~').first())] }
                    }
                },
            )
        }
        val rootDeps = asked.map { Dep(it.name, null, it.extras, it.range, it.scope) }
        return walk(packages, rootDeps, PythonDependencies.normalize(root), null, null, "Not in poetry.lock")
    }

    /**
     * Component 0 is the project with [rootDeps]; every package reached is a component. The
     * extras asked of each package are settled first, so a package brings the optional
     * dependencies of every extra any edge asks of it.
     */
    private fun walk(packages: List<Package>, rootDeps: List<Dep>, rootName: String, rootVersion: String?, root: Int?, failure: String): DependencyGraph {
        // Matches by normalized name and, when the dep pins one, exact version; the root's own
        // index is skipped and the first match wins.
        fun find(dep: Dep): Int? = packages.indices.firstOrNull { i ->
            i != root && packages[i].name == dep.name && (dep.version == null || packages[i].version == dep.version)
        }
        // A key means the package was reached; its set holds every extra asked of it so far.
        val enabled = mutableMapOf<Int, MutableSet<String>>()
        val pending = ArrayDeque<Int>()
        // Queues a package when first reached or when an edge adds an extra it lacked; sets only
        // grow, so the loop ends. Unresolvable deps are skipped here and reported in the second
        // pass.
        fun reach(dep: Dep) {
            val target = find(dep) ?: return
            val fresh = target !in enabled
            val extras = enabled.getOrPut(target) { mutableSetOf() }
            if (extras.addAll(dep.extras) || fresh) pending += target
        }
        fun depsOf(at: Int): List<Dep> = packages[at].base + enabled[at].orEmpty().flatMap { packages[at].extras[it].orEmpty() }
        rootDeps.forEach(::reach)
        // If A was processed with no extras and B later asks A[socks], A is queued again and its
        // socks dependencies are reached too.
        while (pending.isNotEmpty()) depsOf(pending.removeFirst()).forEach(::reach)

        val ids = mutableMapOf<Int, Int>()
        val order = mutableListOf<Int>()
        val edges = mutableListOf<List<DependencyEdge>>()
        fun edge(dep: Dep, scope: String?): DependencyEdge {
            // Unresolved deps become edges named with their range or "*", e.g. "numpy@*", carrying
            // the reader's failure text.
            val target = find(dep)
                ?: return DependencyEdge(unresolved = "${dep.name}@${dep.range ?: "*"}", failure = failure, scope = scope)
            // Component numbers start at 1 because 0 is the root: the first target appended makes
            // order.size 1.
            val index = ids.getOrPut(target) {
                order += target
                order.size
            }
            return DependencyEdge(to = index, range = dep.range, scope = scope)
        }
        edges += rootDeps.map { edge(it, it.scope) }
        var cursor = 0
        // order grows while it is scanned, so edges[i + 1] lines up with order[i]; only root edges
        // keep a scope.
        while (cursor < order.size) edges += depsOf(order[cursor++]).map { edge(it, null) }
        val components = listOf(DependencyComponent(rootName, "project", rootVersion, edges[0])) +
            order.mapIndexed { i, at ->
                val p = packages[at]
                DependencyComponent(p.name, if (p.project) "project" else "library", p.version, edges[i + 1])
            }
        return DependencyGraph(components)
    }
}
