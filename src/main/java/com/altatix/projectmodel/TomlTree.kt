package com.altatix.projectmodel

import tools.jackson.dataformat.toml.TomlMapper

/** The tables of a TOML text with the lines they span, and their direct entries. */
class TomlTree private constructor(private val lines: Int, private val items: List<TomlScanner.Item>) {

    /** A table: its header [line] and its [end], the last line before the next header or the end of the text. */
    data class Table(val line: Int, val end: Int)

    /** An entry: dotted [key] parts relative to its table, the raw [value] text after '=', and its [line]. */
    data class Entry(val key: List<String>, val value: String, val line: Int)

    /** The first table declared with the header [path], or null. */
    fun table(path: List<String>): Table? {
        val at = items.indexOfFirst { it is TomlScanner.Header && it.path == path }
        if (at < 0) return null
        val next = items.drop(at + 1).firstOrNull { it is TomlScanner.Header }
        return Table(items[at].line, next?.let { it.line - 1 } ?: lines)
    }

    /** The key/value entries written directly in table [path], in file order. */
    fun entriesOf(path: List<String>): List<Entry> = items.filterIsInstance<TomlScanner.Pair>()
        .filter { it.table == path }
        .map { Entry(it.key, it.value, it.line) }

    companion object {
        private val TOML = TomlMapper.builder().build()

        /** The tree of [text], or null when it is not TOML. */
        fun parse(text: String): TomlTree? {
            runCatching { TOML.readTree(text) }.getOrElse { return null }
            val lines = text.lines()
            return TomlTree(lines.size, TomlScanner.scan(lines))
        }
    }
}
