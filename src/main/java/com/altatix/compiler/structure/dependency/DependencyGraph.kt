/*
 * Wraps a component list in a data class, so two graphs are equal when their component lists are
 * equal.
 */
package com.altatix.compiler.structure.dependency

public data class DependencyGraph(val components: List<DependencyComponent>) {
    public companion object {
        /**
         * A compile-time constant of zero, shared by all graphs.
         */
        public const val ROOT: Int = 0
    }
}
