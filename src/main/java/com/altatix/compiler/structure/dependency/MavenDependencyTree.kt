package com.altatix.compiler.structure.dependency

/**
 * Parses `mvn dependency:tree` output into a [DependencyGraph] per module. Each module is
 * introduced by `--- (maven-)?dependency(-plugin)?:*:tree (...) @ <artifactId> ---`, and its tree
 * is replayed with [Reading].
 */
internal object MavenDependencyTree {

    fun parse(output: String): Map<String, DependencyGraph> {
        val graphs = LinkedHashMap<String, DependencyGraph>()
        val failedModules = LinkedHashMap<String, String>()
        var module: Reading? = null

        for (raw in output.lineSequence()) {
            // Carriage returns are removed so CRLF output still matches the anchored patterns.
            val line = raw.trimEnd('\r')
            if (line.startsWith("[ERROR]")) {
                // Error lines are checked before the header test, and only the first failure
                // message per module is kept.
                FAILED.find(line)?.let { failedModules.putIfAbsent(it.groupValues[1], it.groupValues[2]) }
            }

            // Strips the log prefix and one following space so branch indentation starts at column
            // zero.
            val text = line.removePrefix("[INFO]").removePrefix(" ")
            val header = HEADER.matchEntire(text.trim())
            if (header != null) {
                // A new header closes the previous module's tree.
                module?.let { graphs[it.artifactId] = it.graph() }
                module = Reading(header.groupValues[1])
                continue
            }

            val builder = module ?: continue
            if (!builder.started) {
                // The first line under a header names the module itself; anything that is not a
                // coordinate is prose from the plugin, not a tree.
                if (ROOT.matches(text.trim())) builder.root(text.trim())
                continue
            }
            val branch = BRANCH.matchEntire(text)
            if (branch == null) {
                // The tree ends at the first non-tree line.
                graphs[builder.artifactId] = builder.graph()
                module = null
                continue
            }
            // Each level of indent is three characters: "+- x" is depth 1 and "|  +- x" is depth
            // 2, with the root at depth 0.
            builder.add(
                depth = branch.groupValues[1].length / 3 + 1,
                written = branch.groupValues[2].trim(),
            )
        }
        module?.let { graphs[it.artifactId] = it.graph() }

        for ((artifactId, message) in failedModules) {
            // A failed module gets a placeholder only when no tree was parsed for it.
            if (artifactId !in graphs) {
                graphs[artifactId] = DependencyGraph(
                    components = listOf(
                        DependencyComponent(
                            name = artifactId,
                            kind = "project",
                            dependencies = listOf(DependencyEdge(to = null, unresolved = "dependencies", failure = message)),
                        ),
                    ),
                )
            }
        }
        return graphs
    }

    /** `|  +- g:a:jar:1.0:compile`, with `\- ` closing each branch. */
    private val BRANCH = Regex("""^((?:\|  |   )*)(?:\+- |\\- )(.+)$""")

    private val HEADER = Regex(
        """^--- (?:maven-)?dependency(?:-plugin)?:\S+:tree \([^)]*\) @ (\S+) ---$""",
    )

    /** `on project sub: Could not resolve dependencies for project group:sub:jar:...` */
    private val FAILED = Regex("""on project ([^:\s]+): (Could not resolve dependencies.*)$""")

    /** `(version managed from x)`: the version that was requested before management. */
    private val MANAGED = Regex("""version managed from ([^;)\s]+)""")

    /** `omitted for conflict with 3.3.1)`: the version that resolved in place of an omitted one. */
    private val CONFLICT = Regex("""omitted for conflict with (\S+?)\)?$""")

    /** A Maven coordinate alone on a line, not a sentence Maven printed. */
    private val ROOT = Regex("""^[^\s:]+(?::[^\s:]+){3,4}$""")

    private class Reading(val artifactId: String) {
        private val components = ArrayList<DependencyComponent>()
        private val edges = ArrayList<MutableList<DependencyEdge>>()
        private val byCoordinate = HashMap<String, Int>()

        /** Component index at each depth of the open branch, kept as an explicit stack. */
        private val path = ArrayList<Int>()
        var started = false
            private set

        fun root(coordinates: String) {
            started = true
            val coordinate = coordinates.substringBefore(' ')
            val parts = coordinate.split(':')
            components += DependencyComponent(
                name = if (parts.size >= 2) "${parts[0]}:${parts[1]}" else coordinates,
                kind = "project",
                version = parts.getOrNull(3),
            )
            edges.add(mutableListOf())
            // The root sits at path index 0, so it is the parent of every direct dependency.
            path += 0
        }

        fun add(depth: Int, written: String) {
            val omitted = written.startsWith("(")
            val coordinates = if (omitted) {
                written.removePrefix("(").substringBefore(" - ")
            } else {
                written.substringBefore(" (")
            }
            val parts = coordinates.trim().split(':')
            // Needs at least group:artifact:type:version:scope. Shorter entries are skipped and
            // leave the path unchanged.
            if (parts.size < 5) return
            // Six parts carry a classifier, which joins the key: "g:a:jar:tests:1.0:test" becomes
            // "g:a:tests" with version "1.0" and scope "test".
            val classifier = if (parts.size >= 6) parts[3] else null
            val version = parts[parts.size - 2]
            val scope = parts.last()
            val coordinate = listOfNotNull(parts[0], parts[1], classifier).joinToString(":")

            // The requested version is the one from before management, or else a conflict loser's
            // own version.
            val requested = MANAGED.find(written)?.groupValues?.get(1)
                ?: if (omitted && CONFLICT.containsMatchIn(written)) version else null

            // The same coordinate reached through several branches maps to one shared component.
            val componentIndex = byCoordinate.getOrPut(coordinate) {
                components += DependencyComponent(
                    name = coordinate,
                    kind = "library",
                    // Ends as whatever resolved, which is not this line's version when the entry
                    // was first written as an "omitted for conflict" loser.
                    version = if (omitted) CONFLICT.find(written)?.groupValues?.get(1) ?: version else version,
                )
                edges.add(mutableListOf())
                components.size - 1
            }
            if (!omitted && components[componentIndex].version != version) {
                // A winner's own line always carries the resolved version; a loser's line only does
                // when it names the conflict, which the branch above already captured.
                components[componentIndex] = components[componentIndex].copy(version = version)
            }

            // Trims the open branch to this depth: at depth 2 the path [0, 5, 7] becomes [0, 5],
            // which makes 5 the parent.
            while (path.size > depth) path.removeAt(path.lastIndex)
            val parent = path.lastOrNull() ?: return
            edges[parent] += DependencyEdge(
                to = componentIndex,
                requested = requested?.takeUnless { it == components[componentIndex].version },
                scope = scope,
                optional = written.contains("(optional)"),
            )
            // Omitted entries are not pushed, so a deeper line after one attaches to the last
            // included ancestor.
            if (!omitted) path += componentIndex
        }

        // Edges are attached only here, after every version update to the components is done.
        fun graph(): DependencyGraph =
            DependencyGraph(components.mapIndexed { index, component -> component.copy(dependencies = edges[index]) })
    }
}
