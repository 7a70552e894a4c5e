package com.altatix.compiler.structure.dependency

import com.altatix.client.response.BuildPanelNodeResponse
import com.altatix.client.response.DependencyNodeResponse

/**
 * Expands a resolved [DependencyGraph] into build-panel rows.
 */
object DependencyTrees {

    const val OPTIONAL = "optional"

    data class Declared(val file: String, val line: Int?)

    /**
     * Rows for the root component's dependencies, with their transitives as children. Components
     * can repeat, and a cycle must not recurse forever: a component is expanded only the first time,
     * and repeats become a pruned leaf.
     */
    fun expand(
        graph: DependencyGraph,
        key: String,
        source: String = "sync",
        declared: (String) -> Declared? = { null },
    ): List<BuildPanelNodeResponse> {
        val components = graph.components
        // Empty graphs return early because components[ROOT] is read below.
        if (components.isEmpty()) return emptyList()
        val brings = brings(graph)
        // Index 0 is the root and starts out as already expanded, so an edge back to the root
        // becomes a pruned leaf instead of listing the top level again.
        val expanded = mutableSetOf(DependencyGraph.ROOT)
        var next = 0

        fun node(edge: DependencyEdge, topLevel: Boolean): BuildPanelNodeResponse {
            // The counter is taken before the children recurse, so keys are unique within one call
            // and follow pre-order. The first top-level row is "key/0" and its first child is
            // "key/1".
            val rowKey = "$key/${next++}"
            // A missing or out-of-range target falls back to a childless unresolved row.
            val to = edge.to?.takeIf { it in components.indices }
                ?: return unresolved(edge).let { info ->
                    val where = if (topLevel) declared(info.coordinate) else null
                    BuildPanelNodeResponse(
                        id = rowKey,
                        label = info.coordinate,
                        kind = "dependency",
                        version = info.version,
                        file = where?.file,
                        line = where?.line,
                        source = source,
                        dependency = info,
                    )
                }
            val component = components[to]
            // add returns true only on the first visit. Expansion is depth-first, so the earliest
            // occurrence in that order gets the children, and every later one is marked
            // deduplicated with none.
            val first = expanded.add(to)
            val children = if (first) component.dependencies.map { node(it, topLevel = false) } else emptyList()
            // A requested version is shown only when it differs from the one that was selected.
            val requested = edge.requested?.takeIf { it.isNotBlank() && it != component.version }
            val info = DependencyNodeResponse(
                coordinate = component.name,
                kind = component.kind,
                version = component.version,
                requested = requested,
                resolved = edge.range,
                deduplicated = !first,
                scope = edge.scope,
                brings = brings[to],
            )
            // Only top-level rows look up a declaring file and line.
            val where = if (topLevel) declared(component.name) else null
            return BuildPanelNodeResponse(
                id = rowKey,
                label = component.name,
                kind = "dependency",
                version = component.version,
                file = where?.file,
                line = where?.line,
                source = source,
                children = children,
                dependency = info,
            )
        }

        return components[DependencyGraph.ROOT].dependencies.map { node(it, topLevel = true) }
    }

    /**
     * drop(1) leaves out the root.
     */
    fun libraries(graph: DependencyGraph): Int =
        graph.components.drop(1).count { it.kind == "library" }

    /** Distinct libraries selected at a version other than the one requested. */
    fun moved(graph: DependencyGraph): Int = graph.components.flatMap { component ->
        component.dependencies.mapNotNull { edge ->
            val target = graph.components.getOrNull(edge.to ?: return@mapNotNull null) ?: return@mapNotNull null
            // Distinct target indices are counted, not edges. A library moved by two parents
            // counts once.
            edge.takeIf { target.kind == "library" && !edge.requested.isNullOrBlank() && edge.requested != target.version }?.to
        }
    }.toSet().size

    fun unresolved(graph: DependencyGraph): Int = graph.components.flatMap { c ->
        c.dependencies.filter { it.to == null }.map { it.unresolved }
    }.toSet().size

    fun duplicated(graph: DependencyGraph): Int {
        // Counts libraries whose selected components disagree on version, reached through
        // non-optional edges only.
        val selected = graph.components.flatMap { c ->
            c.dependencies.filter { it.scope != OPTIONAL }.mapNotNull { it.to }
        }.toSet()
        // Only components reached through a non-optional edge count. Null versions are ignored, so
        // one name at 1.0 and 2.0 counts as one duplicate.
        return graph.components.withIndex()
            .filter { (index, component) -> index in selected && component.kind == "library" }
            .groupBy { it.value.name }
            .count { (_, components) -> components.mapNotNull { it.value.version }.toSet().size > 1 }
    }

    /**
     * The root header's line: a library count plus a phrase per problem that needs attention, and none
     * for healthy ones.
     */
    fun summary(graph: DependencyGraph): String = listOf(
        libraries(graph).let { if (it == 1) "1 library" else "$it libraries" },
        moved(graph).takeIf { it > 0 }?.let { "$it moved" },
        duplicated(graph).takeIf { it > 0 }?.let { "$it duplicated" },
        unresolved(graph).takeIf { it > 0 }?.let { "$it unresolved" },
    ).filterNotNull().joinToString(" · ")

    /** Each component's count of transitive library deps — the "brings N" hint. */
    fun brings(graph: DependencyGraph): IntArray {
        val components = graph.components
        return IntArray(components.size) { start ->
            val seen = BooleanArray(components.size).apply { this[start] = true }
            val frontier = ArrayDeque<Int>().apply { add(start) }
            var libs = 0
            while (frontier.isNotEmpty()) {
                for (edge in components[frontier.removeFirst()].dependencies) {
                    val to = edge.to ?: continue
                    // Each start runs its own breadth-first walk. The seen flags stop cycles, and
                    // the start never counts itself even when a cycle leads back to it.
                    if (to !in components.indices || seen[to]) continue
                    seen[to] = true
                    if (components[to].kind == "library") libs++
                    frontier.add(to)
                }
            }
            libs
        }
    }

    /**
     * The row for a coordinate that could not be resolved, with the version split off the selector.
     */
    private fun unresolved(edge: DependencyEdge): DependencyNodeResponse {
        val selector = edge.unresolved ?: "unknown"
        val parts = selector.split(":")
        // With "g:a:1.0" the coordinate is "g:a" and the version "1.0". Anything past the second
        // colon stays in the version. With fewer than three parts the whole selector is the
        // coordinate.
        val coordinate = if (parts.size >= 3) parts.take(2).joinToString(":") else selector
        val version = if (parts.size >= 3) parts.drop(2).joinToString(":") else null
        return DependencyNodeResponse(
            coordinate = coordinate,
            kind = "library",
            version = version,
            scope = edge.scope,
            error = edge.failure ?: "Could not be resolved",
        )
    }
}
