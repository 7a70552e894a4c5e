package com.altatix.projectmodel

/** Where keys and tables are declared in a TOML text, which the TOML mapper does not keep. */
object TomlLines {
    /**
     * The line declaring [key] in table [table]: a `key = …` line in that table (or a dotted key
     * reaching it), or a header `[table.key…]` / `[[table.key]]`; null when there is none.
     */
    fun lineOf(lines: List<String>, table: List<String>, key: String): Int? {
        val wanted = table + key
        return TomlScanner.scan(lines).firstOrNull { item ->
            val path = when (item) {
                is TomlScanner.Header -> item.path
                is TomlScanner.Pair -> item.table + item.key
            }
            path.size >= wanted.size && path.subList(0, wanted.size) == wanted
        }?.line
    }
}

/** A line scanner for TOML: table headers and key/value pairs with their 1-based lines. */
internal object TomlScanner {
    sealed interface Item { val line: Int }

    data class Header(val path: List<String>, override val line: Int) : Item

    /** [key] is dotted parts relative to [table]; [value] is the raw text after '=', comments left out. */
    data class Pair(val table: List<String>, val key: List<String>, val value: String, override val line: Int) : Item

    fun scan(lines: List<String>): List<Item> {
        val items = mutableListOf<Item>()
        var table = emptyList<String>()
        var i = 0
        while (i < lines.size) {
            val text = lines[i]
            val start = text.indexOfFirst { !it.isWhitespace() }
            if (start < 0 || text[start] == '#') {
                i++
                continue
            }
            if (text[start] == '[') {
                val array = text.startsWith("[[", start)
                val (path, end) = key(text, start + if (array) 2 else 1) ?: (null to 0)
                val close = if (array) "]]" else "]"
                if (path != null && text.startsWith(close, end)) {
                    table = path
                    items += Header(path, i + 1)
                }
                i++
                continue
            }
            val (parts, end) = key(text, start) ?: (null to 0)
            if (parts == null || end >= text.length || text[end] != '=') {
                i++
                continue
            }
            val (value, last) = value(lines, i, end + 1)
            items += Pair(table, parts, value, i + 1)
            i = last + 1
        }
        return items
    }

    // A dotted key from [from]: its unquoted parts and the index of the first character after it
    // and its trailing blanks.
    private fun key(text: String, from: Int): kotlin.Pair<List<String>, Int>? {
        val parts = mutableListOf<String>()
        var pos = blanks(text, from)
        while (true) {
            if (pos >= text.length) return null
            val c = text[pos]
            if (c == '"' || c == '\'') {
                val part = StringBuilder()
                pos++
                while (pos < text.length && text[pos] != c) {
                    if (c == '"' && text[pos] == '\\' && pos + 1 < text.length) {
                        pos++
                        part.append(escape(text[pos]))
                    } else {
                        part.append(text[pos])
                    }
                    pos++
                }
                if (pos >= text.length) return null
                pos++
                parts += part.toString()
            } else {
                val end = (pos until text.length).firstOrNull { !isBare(text[it]) } ?: text.length
                if (end == pos) return null
                parts += text.substring(pos, end)
                pos = end
            }
            pos = blanks(text, pos)
            if (pos < text.length && text[pos] == '.') pos = blanks(text, pos + 1) else return parts to pos
        }
    }

    // The value text from line [first] at [from] to its end, across lines while a bracket or a
    // multi-line string is open; also the index of its last line.
    private fun value(lines: List<String>, first: Int, from: Int): kotlin.Pair<String, Int> {
        val out = StringBuilder()
        var depth = 0
        var quote: String? = null
        var i = first
        var pos = from
        while (i < lines.size) {
            val text = lines[i]
            while (pos < text.length) {
                val c = text[pos]
                val open = quote
                if (open != null) {
                    if (c == '\\' && open[0] == '"' && pos + 1 < text.length) {
                        out.append(c).append(text[pos + 1])
                        pos += 2
                    } else if (text.startsWith(open, pos)) {
                        out.append(open)
                        pos += open.length
                        quote = null
                    } else {
                        out.append(c)
                        pos++
                    }
                    continue
                }
                if (c == '#') break
                when {
                    text.startsWith("\"\"\"", pos) || text.startsWith("'''", pos) -> quote = text.substring(pos, pos + 3)
                    c == '"' || c == '\'' -> quote = c.toString()
                    c == '[' || c == '{' -> depth++
                    c == ']' || c == '}' -> depth--
                }
                val taken = quote?.takeIf { it.length == 3 && text.startsWith(it, pos) }?.length ?: 1
                out.append(text, pos, pos + taken)
                pos += taken
            }
            // A one-line string cannot go on past its line.
            if (quote?.length == 1) quote = null
            if (quote == null && depth <= 0) return out.toString().trim() to i
            out.append('\n')
            i++
            pos = 0
        }
        return out.toString().trim() to lines.size - 1
    }

    private fun blanks(text: String, from: Int): Int {
        var pos = from
        while (pos < text.length && (text[pos] == ' ' || text[pos] == '\t')) pos++
        return pos
    }

    private fun isBare(c: Char) = c.isLetterOrDigit() || c == '_' || c == '-'

    private fun escape(c: Char) = when (c) {
        'n' -> '\n'
        't' -> '\t'
        'r' -> '\r'
        else -> c
    }
}
