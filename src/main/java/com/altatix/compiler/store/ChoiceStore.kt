/*
 * Keeps per-root, per-project choices keyed by kind; put takes a nullable value.
 */
package com.altatix.compiler.store

interface ChoiceStore : AutoCloseable {
    fun load(root: String, project: String): Map<String, String>

    fun put(root: String, project: String, kind: String, value: String?)

    override fun close() = Unit
}
