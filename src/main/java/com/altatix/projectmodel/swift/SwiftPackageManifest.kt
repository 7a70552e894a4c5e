/*
 * Parses the text of a Package.swift without compiling it. lex turns the text into words,
 * single-character punctuation and string literals, and drops comments. read walks those tokens
 * with a stack of open parentheses and brackets. A parenthesis opened by `.kind(` records the kind
 * and, for a top-level declaration, the literal after `name:`; a `targets:` label inside it marks
 * it as a product. When the matching `)` closes, the entry becomes a Product or a Target, so both
 * lists keep source order.
 */
package com.altatix.projectmodel.swift

/**
 * The products and targets a `Package.swift` declares, read by a lexical scan of its
 * `.kind(name: "…", …)` calls. A call nested in another declaration (`.target(name:)` in a target's
 * dependencies, `.product(name:package:)`) is a reference, not a declaration.
 */
class SwiftPackageManifest(val products: List<Product>, val targets: List<Target>) {

    /** A product: [kind] is "executable", "library" or "plugin". */
    data class Product(val kind: String, val name: String, val line: Int)

    /** A target: [kind] is the call's name (target, executableTarget, testTarget, macro, plugin, …). */
    data class Target(val kind: String, val name: String, val line: Int)

    companion object {
        private val PRODUCTS = setOf("executable", "library", "plugin")
        /**
         * "plugin" is both a product and a target kind; only whether `targets:` appeared decides
         * which list gets it.
         */
        private val TARGETS = setOf("target", "executableTarget", "testTarget", "macro", "plugin", "systemLibrary", "binaryTarget")
        /** Calls whose arguments hold references only. */
        private val REFERENCES = setOf("product", "byName")

        fun read(text: String): SwiftPackageManifest {
            val tokens = lex(text)
            val products = ArrayList<Product>()
            val targets = ArrayList<Target>()

            /** An open bracket: for a declaration call, its kind, line, name and whether `targets:` was passed. */
            class Open(val kind: String?, val line: Int, val name: String?, var hasTargets: Boolean = false)
            val stack = ArrayList<Open>()
            for ((i, token) in tokens.withIndex()) {
                when (token.text) {
                    "(" -> {
                        val call = tokens.getOrNull(i - 1)
                        val dot = tokens.getOrNull(i - 2)
                        // For `.target(` the word before the parenthesis gives kind "target"; a
                        // call without a leading dot, such as `Package(`, gets null.
                        val kind = call?.text?.takeIf { call.word && dot?.text == "." && !dot.string }
                        // Any enclosing call of a known kind, references included, makes this one
                        // nested; brackets and unknown calls such as `.package(` push a null kind
                        // and so do not count.
                        val nested = stack.any { it.kind != null }
                        val name = if (kind != null && kind !in REFERENCES && !nested &&
                            tokens.getOrNull(i + 1)?.text == "name" && tokens.getOrNull(i + 2)?.text == ":"
                        ) {
                            // A name is taken only from a first argument written as `name:
                            // "literal"` and followed by `,` or `)`; an interpolated string has a
                            // null value and so yields no name.
                            tokens.getOrNull(i + 3)?.takeIf { it.string && tokens.getOrNull(i + 4)?.let { t -> t.text == "," || t.text == ")" } == true }?.value
                        } else {
                            null
                        }
                        // The line is that of the dot, so `.target` and its `(` on separate lines
                        // report the dot's line.
                        stack += Open(if (kind in PRODUCTS || kind in TARGETS || kind in REFERENCES) kind else null, dot?.line ?: token.line, name)
                    }
                    "[" -> stack += Open(null, token.line, null)
                    ")" -> {
                        // An unmatched `)` is ignored, and an entry without a kind or a name is
                        // dropped.
                        val open = stack.removeLastOrNull() ?: continue
                        val kind = open.kind ?: continue
                        val name = open.name ?: continue
                        // `.executable(name: "cli", targets: ["Cli"])` becomes a Product;
                        // `.plugin(name: "Gen", capability: .buildTool())` has no `targets:` and
                        // becomes a Target of kind plugin.
                        if (open.hasTargets && kind in PRODUCTS) products += Product(kind, name, open.line)
                        else if (!open.hasTargets && kind in TARGETS) targets += Target(kind, name, open.line)
                    }
                    "]" -> stack.removeLastOrNull()
                    ":" -> {
                        // A `targets:` label directly in a declaration's own arguments marks a product.
                        val label = tokens.getOrNull(i - 1)
                        val open = stack.lastOrNull()
                        // Only the innermost open bracket is marked, so a `targets:` inside an
                        // array argument does not count.
                        if (label?.text == "targets" && label.word && open?.kind != null) open.hasTargets = true
                    }
                }
            }
            return SwiftPackageManifest(products, targets)
        }

        /**
         * A string's text is always a double quote, so string contents never match words like
         * `name` or `targets`.
         */
        private class Token(val text: String, val line: Int, val word: Boolean = false, val string: Boolean = false, val value: String? = null)

        /** Words, punctuation and literal strings ([Token.value] null when interpolated); comments dropped. */
        private fun lex(text: String): List<Token> {
            val out = ArrayList<Token>()
            var i = 0
            var line = 1
            val n = text.length
            while (i < n) {
                val c = text[i]
                when {
                    c == '\n' -> { line++; i++ }
                    c.isWhitespace() -> i++
                    text.startsWith("//", i) -> while (i < n && text[i] != '\n') i++
                    text.startsWith("/*", i) -> {
                        var depth = 1
                        i += 2
                        while (i < n && depth > 0) {
                            when {
                                text.startsWith("*/", i) -> { depth--; i += 2 }
                                text.startsWith("/*", i) -> { depth++; i += 2 }
                                else -> { if (text[i] == '\n') line++; i++ }
                            }
                        }
                    }
                    // A raw string opens with a run of '#' followed by a quote; the same number of
                    // '#' must follow its closing quote.
                    c == '"' || (c == '#' && text.getOrNull(i + text.drop(i).takeWhile { it == '#' }.length) == '"') -> {
                        val start = line
                        val hashes = text.substring(i).takeWhile { it == '#' }.length
                        i += hashes
                        val multiline = text.startsWith("\"\"\"", i)
                        val close = (if (multiline) "\"\"\"" else "\"") + "#".repeat(hashes)
                        i += if (multiline) 3 else 1
                        val value = StringBuilder()
                        var interpolated = false
                        // With hashes, the escape sign is a backslash plus as many '#', so in
                        // `#"a\nb"#` the backslash and n stay literal.
                        val escape = "\\" + "#".repeat(hashes)
                        while (i < n && !text.startsWith(close, i)) {
                            if (text[i] == '\n') {
                                line++
                                if (!multiline) break
                            }
                            if (text.startsWith(escape, i) && i + escape.length < n) {
                                val e = text[i + escape.length]
                                // An interpolation `\(…)` is skipped to its matching parenthesis,
                                // counting nested ones, and makes the whole value null.
                                if (e == '(') {
                                    interpolated = true
                                    // Skip the interpolation with its nested parentheses.
                                    var depth = 0
                                    var j = i + escape.length
                                    while (j < n) {
                                        if (text[j] == '(') depth++
                                        if (text[j] == ')') { depth--; if (depth == 0) break }
                                        if (text[j] == '\n') line++
                                        j++
                                    }
                                    i = j + 1
                                    continue
                                }
                                // Only \n and \t are translated; any other escaped character, such
                                // as a quote, is kept as itself.
                                value.append(if (e == 'n') '\n' else if (e == 't') '\t' else e)
                                i += escape.length + 1
                                continue
                            }
                            value.append(text[i])
                            i++
                        }
                        // The closing delimiter is consumed only when present; a string with no
                        // closing delimiter ends at the end of the text.
                        if (text.startsWith(close, i)) i += close.length
                        out += Token("\"", start, string = true, value = value.toString().takeUnless { interpolated })
                    }
                    // Digits count too, so `5.9` becomes the words "5" and "9" around a dot token.
                    c.isLetterOrDigit() || c == '_' -> {
                        val start = i
                        while (i < n && (text[i].isLetterOrDigit() || text[i] == '_')) i++
                        out += Token(text.substring(start, i), line, word = true)
                    }
                    c == '`' -> {
                        // Without a closing backtick, the word runs to the end of the text.
                        val end = text.indexOf('`', i + 1).takeIf { it > 0 } ?: n
                        out += Token(text.substring(i + 1, end.coerceAtMost(n)), line, word = true)
                        i = end + 1
                    }
                    else -> {
                        // Every other character is its own token, so `->` becomes two.
                        out += Token(c.toString(), line)
                        i++
                    }
                }
            }
            return out
        }
    }
}
