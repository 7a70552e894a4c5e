package com.altatix.sourceparser

/** Reads source text into a plain tree of [Node]s. */
object SyntaxParser {
    /**
     * One piece of the source: its [kind], its [text], the 1-based [line] it starts on and the pieces
     * inside it.
     */
    data class Node(val kind: String, val text: String, val line: Int, val children: List<Node> = emptyList())

    /** The tree of [text] written in [language]; only `just` is known. Throws on any other. */
    fun parse(language: String, text: String): Node = when (language) {
        "just" -> just(text)
        else -> throw IllegalArgumentException("No parser for $language.")
    }

    /**
     * A justfile: top-level `comment`, `attribute`, `setting`, `alias`, `import`, `mod`, `assignment`
     * and `recipe` nodes. A recipe's text is its name (with any `@`), its children its `parameter`s
     * and `body` lines.
     */
    private fun just(text: String): Node {
        val lines = text.lines()
        val out = ArrayList<Node>()
        var at = 0
        while (at < lines.size) {
            val raw = lines[at]
            val number = at + 1
            val line = raw.trim()
            at++
            when {
                line.isEmpty() -> Unit
                raw[0].isWhitespace() -> Unit
                line.startsWith("#") -> out += Node("comment", line.removePrefix("#").trim(), number)
                line.startsWith("[") -> out += Node("attribute", line.removePrefix("[").substringBeforeLast("]").trim(), number)
                KEYWORD.matchEntire(line) != null -> {
                    val found = KEYWORD.matchEntire(line)!!
                    out += Node(found.groupValues[1].removeSuffix("?"), found.groupValues[2].trim(), number)
                }
                ASSIGNMENT.matchEntire(line) != null -> out += Node("assignment", line, number)
                else -> {
                    val header = RECIPE.matchEntire(line) ?: throw IllegalArgumentException("Line $number of the justfile is not understood.")
                    val (name, rest) = header.destructured
                    val colon = colon(rest) ?: throw IllegalArgumentException("Recipe $name on line $number has no ':'.")
                    val parameters = words(rest.substring(0, colon)).map { Node("parameter", it, number) }
                    // The body is every indented line after the header; blank lines inside it are kept out.
                    val body = ArrayList<Node>()
                    while (at < lines.size && (lines[at].isBlank() || lines[at][0].isWhitespace())) {
                        if (lines[at].isNotBlank()) body += Node("body", lines[at].trim(), at + 1)
                        at++
                    }
                    out += Node("recipe", name, number, parameters + body)
                }
            }
        }
        return Node("justfile", "", 1, out)
    }

    /** Where the header's own `:` is: the first one outside quotes, parentheses and backticks that is not `:=`. */
    private fun colon(rest: String): Int? {
        var quote: Char? = null
        var depth = 0
        rest.forEachIndexed { index, char ->
            when {
                quote != null -> if (char == quote) quote = null
                char == '"' || char == '\'' || char == '`' -> quote = char
                char == '(' -> depth++
                char == ')' -> depth--
                char == ':' && depth == 0 && rest.getOrNull(index + 1) != '=' -> return index
            }
        }
        return null
    }

    /** Splits on spaces outside quotes, parentheses and backticks. */
    private fun words(text: String): List<String> {
        val words = ArrayList<String>()
        val word = StringBuilder()
        var quote: Char? = null
        var depth = 0
        for (char in text) {
            when {
                quote != null -> { word.append(char); if (char == quote) quote = null }
                char == '"' || char == '\'' || char == '`' -> { word.append(char); quote = char }
                char == '(' -> { word.append(char); depth++ }
                char == ')' -> { word.append(char); depth-- }
                char.isWhitespace() && depth == 0 -> if (word.isNotEmpty()) { words += word.toString(); word.setLength(0) }
                else -> word.append(char)
            }
        }
        if (word.isNotEmpty()) words += word.toString()
        // `name = 'x'` is one parameter written with spaces around its `=`.
        val joined = ArrayList<String>()
        var i = 0
        while (i < words.size) {
            if (words.getOrNull(i + 1) == "=" && i + 2 < words.size) { joined += words[i] + "=" + words[i + 2]; i += 3 }
            else if (words[i].endsWith("=") && i + 1 < words.size) { joined += words[i] + words[i + 1]; i += 2 }
            else if (words.getOrNull(i + 1)?.startsWith("=") == true) { joined += words[i] + words[i + 1]; i += 2 }
            else { joined += words[i]; i++ }
        }
        return joined
    }

    private val KEYWORD = Regex("""^(set|alias|import\??|mod\??)\s+(.*)$""")
    private val ASSIGNMENT = Regex("""^(?:export\s+)?[A-Za-z_][A-Za-z0-9_-]*\s*:=.*$""")
    private val RECIPE = Regex("""^(@?[A-Za-z_][A-Za-z0-9_-]*)(.*)$""")
}
