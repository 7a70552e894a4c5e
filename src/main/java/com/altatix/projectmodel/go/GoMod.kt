/*
 * Parses go.mod or go.work text into directives, each a verb plus its words, which callers look up
 * by verb. The constructor parses the whole text once. parse walks the lines and keeps the verb of
 * an open `verb (` block, so later lines are filed under that verb. tokens splits each line into
 * words and drops comments and quotes. Each block entry becomes its own directive under the
 * block's verb, with its own line number.
 */
package com.altatix.projectmodel.go

/**
 * A go.mod, or a go.work when [work]: line directives `verb args` and blocks `verb ( … )`, with
 * `//` comments and quoted words.
 */
class GoMod(text: String, work: Boolean = false) {

    /** One directive: its words after the verb (unquoted) and its 1-based line. */
    data class Directive(val verb: String, val words: List<String>, val line: Int)

    /**
     * Declared before module because initialisers run in order, and module reads this list through
     * all.
     */
    private val directives: List<Directive> = parse(text)

    /** The module path; a go.work has none. */
    val module: String? = if (work) null else all("module").firstOrNull()?.words?.firstOrNull()

    /** Every entry of [verb] in file order, a block's entries each on its own. */
    fun all(verb: String): List<Directive> = directives.filter { it.verb == verb }

    private companion object {
        fun parse(text: String): List<Directive> {
            val found = mutableListOf<Directive>()
            var block: String? = null
            text.lines().forEachIndexed { index, line ->
                val tokens = tokens(line) ?: return@forEachIndexed
                if (tokens.isEmpty()) return@forEachIndexed
                val number = index + 1
                val open = block
                when {
                    open != null ->
                        if (tokens == listOf(")")) block = null
                        else found += Directive(open, tokens.filter { it != ")" }, number).also {
                            if (tokens.last() == ")") block = null
                        }
                    tokens.size >= 2 && tokens[1] == "(" -> {
                        val inner = tokens.drop(2)
                        // A one-line block such as `exclude ( a v1 )` gives one directive of the
                        // inner words, and an empty `( )` gives none.
                        if (inner.lastOrNull() == ")") {
                            if (inner.size > 1) found += Directive(tokens[0], inner.dropLast(1), number)
                        } else {
                            block = tokens[0]
                            if (inner.isNotEmpty()) found += Directive(tokens[0], inner, number)
                        }
                    }
                    else -> found += Directive(tokens[0], tokens.drop(1), number)
                }
            }
            return found
        }

        // The words of one line, quotes removed, '(' and ')' as words of their own; null for an
        // unterminated quote.
        fun tokens(line: String): List<String>? {
            val words = mutableListOf<String>()
            var pos = 0
            while (pos < line.length) {
                val c = line[pos]
                when {
                    c.isWhitespace() -> pos++
                    line.startsWith("//", pos) -> pos = line.length
                    c == '(' || c == ')' -> {
                        words += c.toString()
                        pos++
                    }
                    c == '"' -> {
                        val word = StringBuilder()
                        pos++
                        while (pos < line.length && line[pos] != '"') {
                            // A backslash makes the next character literal, so an escaped quote
                            // stays in the word instead of ending it.
                            if (line[pos] == '\\' && pos + 1 < line.length) pos++
                            word.append(line[pos])
                            pos++
                        }
                        if (pos >= line.length) return null
                        pos++
                        words += word.toString()
                    }
                    c == '`' -> {
                        val end = line.indexOf('`', pos + 1)
                        if (end < 0) return null
                        words += line.substring(pos + 1, end)
                        pos = end + 1
                    }
                    else -> {
                        val start = pos
                        // A bare word stops at whitespace, a parenthesis, a quote or a comment
                        // start, so `v1)` gives `v1` and then `)`.
                        while (pos < line.length && !line[pos].isWhitespace() && line[pos] !in "()\"`" &&
                            !line.startsWith("//", pos)
                        ) pos++
                        words += line.substring(start, pos)
                    }
                }
            }
            return words
        }
    }
}
