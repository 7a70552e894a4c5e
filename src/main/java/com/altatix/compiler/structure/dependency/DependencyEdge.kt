package com.altatix.compiler.structure.dependency

/**
 * One declared dependency. [to] is the target's index in [DependencyGraph.components], null when
 * it was not resolved; then [unresolved] holds the selector and [failure] why. [requested] is an
 * exact version that resolution moved, [range] the declared spec, [scope] e.g. dev, optional,
 * peer, compile.
 */
data class DependencyEdge(
    val to: Int? = null,
    val requested: String? = null,
    val range: String? = null,
    val scope: String? = null,
    val unresolved: String? = null,
    val failure: String? = null,
    val optional: Boolean = false,
)
