/*
 * Stores build records by root and unit; close defaults to a no-op.
 */
package com.altatix.compiler.store

interface BuildStore : AutoCloseable {
    fun load(root: String): Map<String, BuildRecord>

    fun put(root: String, unit: String, record: BuildRecord)

    override fun close() = Unit
}
