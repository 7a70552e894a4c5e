package com.altatix.compiler

import java.nio.file.Path

/**
 * The single-name form delegates, so implementations override only the list form.
 */
interface ToolFinder {
    /** Find a tool by one of its file names, looking in [near] too. */
    fun find(names: List<String>, near: List<Path>): Path?

    /** Find by one name. */
    fun find(name: String, near: List<Path> = emptyList()): Path? = find(listOf(name), near)
}
