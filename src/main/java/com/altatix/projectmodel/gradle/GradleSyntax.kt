package com.altatix.projectmodel.gradle

/**
 * The shared lexer of Gradle scripts in both DSLs: strings (', ", ''', """ with `${}` templates),
 * comments and brackets, folded into a tree of bracket groups and split into statements.
 */
internal object GradleSyntax {

    sealed interface Node {
        val line: Int
        val endLine: Int
    }

    /** A word, string or punctuation mark. [text] is a string's value (unescaped) or the word itself. */
    data class Token(val kind: Kind, val text: String, override val line: Int, val template: Boolean = false) : Node {
        override val endLine: Int get() = line
        fun isWord(word: String? = null) = kind == Kind.WORD && (word == null || text == word)
        fun isPunct(char: String) = kind == Kind.PUNCT && text == char
        val literal: String? get() = if (kind == Kind.STRING && !template) text else null
    }

    enum class Kind { WORD, STRING, PUNCT, NEWLINE }

    /** A bracketed group: `(`, `[` or `{` with what it holds, closed at [endLine]. */
    class Group(val open: Char, override val line: Int, override val endLine: Int, val children: List<Node>) : Node {
        /** The statements inside the group. */
        val statements: List<List<Node>> by lazy { statements(children) }

        /** Arguments split at top-level commas, newlines dropped. */
        val arguments: List<List<Node>> by lazy { arguments(children) }
    }

    /** [nodes] split at commas, newlines dropped; a trailing comma leaves no empty last argument. */
    fun arguments(nodes: List<Node>): List<List<Node>> {
        val all = ArrayList<List<Node>>()
        var current = ArrayList<Node>()
        for (node in nodes) {
            if (node is Token && node.isPunct(",")) {
                all += current
                current = ArrayList()
            } else if (!(node is Token && node.kind == Kind.NEWLINE)) {
                current += node
            }
        }
        if (current.isNotEmpty()) all += current
        return all
    }

    /** The top-level group of [text]; unbalanced closers are dropped, unclosed groups end at EOF. */
    fun parse(text: String, kotlin: Boolean): Group {
        val tokens = lex(text, kotlin)
        var at = 0
        fun group(open: Char, line: Int): Group {
            val close = when (open) { '(' -> ")"; '[' -> "]"; '{' -> "}"; else -> null }
            val children = ArrayList<Node>()
            while (at < tokens.size) {
                val token = tokens[at++]
                if (token.kind == Kind.PUNCT && token.text in OPENERS) {
                    children += group(token.text[0], token.line)
                } else if (token.kind == Kind.PUNCT && token.text in CLOSERS) {
                    if (token.text == close) return Group(open, line, token.line, children)
                    // A stray closer of another kind is dropped.
                } else {
                    children += token
                }
            }
            return Group(open, line, tokens.lastOrNull()?.line ?: line, children)
        }
        return group(' ', 1)
    }

    private const val OPENERS = "([{"
    private const val CLOSERS = ")]}"

    /**
     * Splits [nodes] at newlines and ';'. A newline does not end a statement after a comma, an
     * operator or a dot, nor before a line starting with '.' or '?.' (chained calls).
     */
    fun statements(nodes: List<Node>): List<List<Node>> {
        val all = ArrayList<List<Node>>()
        var current = ArrayList<Node>()
        for ((index, node) in nodes.withIndex()) {
            val token = node as? Token
            val breaks = token != null && (token.kind == Kind.NEWLINE || token.isPunct(";"))
            if (!breaks) {
                current += node
                continue
            }
            if (token.kind == Kind.NEWLINE) {
                val previous = current.lastOrNull() as? Token
                val next = nodes.getOrNull(index + 1) as? Token
                if (previous != null && previous.kind == Kind.PUNCT && previous.text in CONTINUES) continue
                if (next != null && (next.isPunct(".") || next.isPunct("?"))) continue
            }
            if (current.isNotEmpty()) all += current
            current = ArrayList()
        }
        if (current.isNotEmpty()) all += current
        return all
    }

    private val CONTINUES = setOf(",", ".", "=", "+", "-", "*", "/", "&", "|", ":", "?", "!")

    /** Words joined by dots from [from] (`libs.plugins.a.b`), with the index after them. */
    fun dotted(nodes: List<Node>, from: Int): Pair<String, Int>? {
        val first = nodes.getOrNull(from) as? Token ?: return null
        if (!first.isWord()) return null
        val parts = mutableListOf(first.text)
        var at = from + 1
        while ((nodes.getOrNull(at) as? Token)?.isPunct(".") == true) {
            val word = nodes.getOrNull(at + 1) as? Token ?: break
            if (!word.isWord()) break
            parts += word.text
            at += 2
        }
        return parts.joinToString(".") to at
    }

    /** A named argument `name = value` (Kotlin) or `name: value` (Groovy): the value's nodes. */
    fun named(argument: List<Node>): Pair<String, List<Node>>? {
        val name = argument.getOrNull(0) as? Token ?: return null
        val sign = argument.getOrNull(1) as? Token ?: return null
        if (!name.isWord() || !(sign.isPunct("=") || sign.isPunct(":"))) return null
        // "a == b" is a comparison, not a named argument.
        if ((argument.getOrNull(2) as? Token)?.isPunct("=") == true) return null
        return name.text to argument.drop(2)
    }

    /** The literal string an argument holds, when it is one string and nothing else. */
    fun literal(argument: List<Node>): String? = (argument.singleOrNull() as? Token)?.literal

    /** The words of [text] as tokens; comments dropped, newlines kept (one per line break). */
    fun lex(text: String, kotlin: Boolean): List<Token> {
        val out = ArrayList<Token>()
        var i = 0
        var line = 1
        val n = text.length
        fun newline() {
            if (out.lastOrNull()?.kind != Kind.NEWLINE) out += Token(Kind.NEWLINE, "\n", line)
            line++
        }
        while (i < n) {
            val c = text[i]
            when {
                c == '\n' -> { newline(); i++ }
                c.isWhitespace() -> i++
                c == '\\' && i + 1 < n && text[i + 1] == '\n' -> { i += 2; line++ }
                c == '/' && i + 1 < n && text[i + 1] == '/' -> {
                    while (i < n && text[i] != '\n') i++
                }
                c == '/' && i + 1 < n && text[i + 1] == '*' -> {
                    var depth = 1
                    i += 2
                    while (i < n && depth > 0) {
                        when {
                            text.startsWith("*/", i) -> { depth--; i += 2 }
                            kotlin && text.startsWith("/*", i) -> { depth++; i += 2 }
                            else -> { if (text[i] == '\n') line++; i++ }
                        }
                    }
                }
                c == '"' || c == '\'' -> {
                    val start = line
                    val triple = text.startsWith("$c$c$c", i)
                    val quote = if (triple) "$c$c$c" else "$c"
                    i += quote.length
                    val value = StringBuilder()
                    var template = false
                    // Single quotes interpolate nothing in Groovy; Kotlin has none but char literals.
                    val interpolates = c == '"'
                    while (i < n && !text.startsWith(quote, i)) {
                        val d = text[i]
                        if (d == '\n') {
                            line++
                            if (!triple) break
                        }
                        if (d == '\\' && !(triple && kotlin) && i + 1 < n) {
                            value.append(
                                when (val e = text[i + 1]) { 'n' -> '\n'; 't' -> '\t'; else -> e },
                            )
                            if (text[i + 1] == '\n') line++
                            i += 2
                            continue
                        }
                        if (d == '$' && interpolates && i + 1 < n && (text[i + 1] == '{' || text[i + 1].isJavaIdentifierStart())) {
                            template = true
                            if (text[i + 1] == '{') {
                                // Skip the template, including strings and braces nested in it.
                                var depth = 0
                                val from = i + 1
                                var j = from
                                while (j < n) {
                                    val e = text[j]
                                    if (e == '{') depth++
                                    if (e == '}') { depth--; if (depth == 0) break }
                                    if (e == '\n') line++
                                    j++
                                }
                                value.append(text, i, minOf(j + 1, n))
                                i = j + 1
                                continue
                            }
                        }
                        value.append(d)
                        i++
                    }
                    if (text.startsWith(quote, i)) i += quote.length
                    out += Token(Kind.STRING, value.toString(), start, template)
                }
                c == '`' -> {
                    val end = text.indexOf('`', i + 1).takeIf { it > 0 && '\n' !in text.substring(i + 1, it) }
                    if (end == null) {
                        i++
                    } else {
                        out += Token(Kind.WORD, text.substring(i + 1, end), line)
                        i = end + 1
                    }
                }
                c.isJavaIdentifierPart() -> {
                    val start = i
                    while (i < n && text[i].isJavaIdentifierPart()) i++
                    out += Token(Kind.WORD, text.substring(start, i), line)
                }
                else -> {
                    out += Token(Kind.PUNCT, c.toString(), line)
                    i++
                }
            }
        }
        return out
    }
}
