package com.altatix.sourceparser.just

import com.altatix.sourceparser.SyntaxParser

/** The recipes a justfile lets one run, from its [SyntaxParser] tree. */
object JustRecipes {
    /**
     * One public recipe: its [name], the parameters a caller must give ([required]), the doc comment
     * or `[doc]` above it ([note]), its [body] lines and the 1-based [line] of its header.
     */
    data class Recipe(val name: String, val required: List<String>, val note: String?, val body: List<String>, val line: Int)

    /** Public recipes in file order; private ones (`_name`, `[private]`) are left out. */
    fun read(tree: SyntaxParser.Node): List<Recipe> {
        val recipes = ArrayList<Recipe>()
        // The comments and attributes directly above the next node, with no gap between them.
        val above = ArrayList<SyntaxParser.Node>()
        for (node in tree.children) {
            if (above.isNotEmpty() && above.last().line + 1 != node.line) above.clear()
            if (node.kind == "comment" || node.kind == "attribute") {
                above += node
                continue
            }
            if (node.kind == "recipe") recipe(node, above)?.let(recipes::add)
            above.clear()
        }
        return recipes
    }

    private fun recipe(node: SyntaxParser.Node, above: List<SyntaxParser.Node>): Recipe? {
        val name = node.text.removePrefix("@")
        val attributes = above.filter { it.kind == "attribute" }.flatMap { split(it.text) }
        if (name.startsWith("_") || attributes.any { it == "private" }) return null
        val doc = attributes.firstNotNullOfOrNull { DOC.matchEntire(it)?.let { found -> found.groupValues[1].ifEmpty { found.groupValues[2] } } }
        val comment = above.filter { it.kind == "comment" && !it.text.startsWith("!") }.lastOrNull()?.text
        val required = node.children.filter { it.kind == "parameter" }.map { it.text }
            .filter { '=' !in it && !it.startsWith("*") }
            .map { it.removePrefix("+").removePrefix("$") }
        val body = node.children.filter { it.kind == "body" }.map { it.text }
        return Recipe(name, required, doc ?: comment?.ifEmpty { null }, body, node.line)
    }

    /** `private, doc("x")` gives each attribute apart. */
    private fun split(text: String): List<String> {
        val parts = ArrayList<String>()
        var depth = 0
        var quote: Char? = null
        val part = StringBuilder()
        for (char in text) {
            when {
                quote != null -> { part.append(char); if (char == quote) quote = null }
                char == '"' || char == '\'' -> { part.append(char); quote = char }
                char == '(' -> { part.append(char); depth++ }
                char == ')' -> { part.append(char); depth-- }
                char == ',' && depth == 0 -> { parts += part.toString().trim(); part.setLength(0) }
                else -> part.append(char)
            }
        }
        parts += part.toString().trim()
        return parts
    }

    private val DOC = Regex("""^doc\s*\(\s*(?:"([^"]*)"|'([^']*)')\s*\)$""")
}
