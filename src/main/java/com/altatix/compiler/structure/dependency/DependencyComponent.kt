package com.altatix.compiler.structure.dependency

/**
 * One node of a [DependencyGraph]: the project itself (index 0) or a library, with its outgoing
 * edges. [kind] is "project" or "library".
 */
data class DependencyComponent(
    val name: String,
    val kind: String,
    val version: String? = null,
    val dependencies: List<DependencyEdge> = emptyList(),
)
