/*
 * Collects a build script's dependency declarations as one Statement per dependency, each with its
 * configuration and starting line. read parses the text with GradleSyntax and walks nested brace
 * blocks. It hands each statement of a block named `dependencies` to declared, which picks the
 * configuration and splits the arguments. dependency recognises one notation and calls itself for
 * wrapped ones. Notations it cannot read become unread Statements carrying the statement's source
 * text.
 */
package com.altatix.projectmodel.gradle

import com.altatix.projectmodel.gradle.GradleSyntax.Group
import com.altatix.projectmodel.gradle.GradleSyntax.Kind
import com.altatix.projectmodel.gradle.GradleSyntax.Node
import com.altatix.projectmodel.gradle.GradleSyntax.Token

/**
 * The statements of a build script's `dependencies {}` blocks, both DSLs. Blocks inside
 * `buildscript {}`, `allprojects {}` and `subprojects {}` are not this module's dependencies and
 * are left out.
 */
object GradleDependencyStatements {

    /**
     * One declared dependency at [line] of [configuration]: a module ([coordinate] "group:name" and
     * [version]), a [project] (":core"), or a catalog [accessor] (after "libs."). [unread] holds the
     * statement's text when it could not be read.
     */
    data class Statement(
        val configuration: String,
        val line: Int,
        val coordinate: String? = null,
        val version: String? = null,
        val project: String? = null,
        val accessor: String? = null,
        val unread: String? = null,
    )

    /**
     * Matched against a statement's first word only, so everything under these blocks is skipped,
     * including their own `dependencies {}`.
     */
    private val FOREIGN = setOf("buildscript", "allprojects", "subprojects")
    private val WRAPPERS = setOf("platform", "enforcedPlatform", "testFixtures")
    private val KEYWORDS = setOf("if", "else", "for", "while", "val", "var", "def", "when", "return", "try", "constraints")

    fun read(path: String, text: String): List<Statement> {
        val lines = text.lines()
        val found = ArrayList<Statement>()

        /**
         * Walks brace-bodied statements depth first and passes over those not starting with a
         * word. The body of a dependencies block is not searched for further blocks.
         */
        fun visit(statements: List<List<Node>>) {
            for (statement in statements) {
                val first = statement.firstOrNull() as? Token
                val body = (statement.lastOrNull() as? Group)?.takeIf { it.open == '{' }
                if (first == null || body == null || !first.isWord() || first.text in FOREIGN) continue
                // `dependencies {}` and `commonMain.dependencies {}` alike.
                val (call) = GradleSyntax.dotted(statement, 0) ?: continue
                // Any other block, such as `kotlin {}` or `sourceSets {}`, is searched for
                // dependencies blocks inside it.
                if (call == "dependencies" || call.endsWith(".dependencies")) {
                    body.statements.flatMapTo(found) { declared(it, lines) }
                } else {
                    visit(body.statements)
                }
            }
        }
        visit(GradleSyntax.parse(text, path.endsWith(".kts")).statements)
        return found
    }

    private fun declared(statement: List<Node>, lines: List<String>): List<Statement> {
        val first = statement.firstOrNull() as? Token ?: return emptyList()
        val line = first.line
        // A quoted configuration such as `"implementation"(x)` counts too, but a string with a
        // template is no fixed name and yields nothing.
        val configuration = when {
            first.isWord() && first.text !in KEYWORDS -> first.text
            first.kind == Kind.STRING && !first.template -> first.text
            else -> return emptyList()
        }
        val next = statement.getOrNull(1)
        // A nested block (`constraints {}`, `components {}`) declares nothing read here.
        if (next == null || (next is Group && next.open == '{')) return emptyList()
        val arguments: List<List<Node>> = when {
            next is Group && next.open == '(' -> {
                // `add("implementation", x)` names the configuration in its first argument.
                if (configuration == "add" && first.kind == Kind.WORD) {
                    // Without a literal first argument the configuration is unknown, so the whole
                    // statement is reported unread under "add".
                    val named = next.arguments.firstOrNull()?.let(GradleSyntax::literal) ?: return listOf(unread(configuration, line, statement, lines))
                    return listOf(dependency(named, line, next.arguments.drop(1), statement, lines))
                }
                // Line breaks are removed so that arguments spread over several lines still split
                // cleanly later.
                listOf(next.children.filterNot { it is Token && it.kind == Kind.NEWLINE })
            }
            // Groovy: `implementation 'a:b:1', 'c:d:2'` declares each one.
            else -> GradleSyntax.arguments(statement.drop(1).let { rest ->
                // A trailing closure belongs to the statement, not to its arguments.
                if ((rest.lastOrNull() as? Group)?.open == '{') rest.dropLast(1) else rest
            })
        }
        if (first.isWord() && next is Token && next.isPunct("=")) return emptyList()
        val whole = next is Group
        return if (whole) {
            // A parenthesised call is one notation however many arguments it holds, e.g.
            // `implementation(group = "a", name = "b")`.
            listOf(dependency(configuration, line, GradleSyntax.arguments(arguments.single()), statement, lines))
        } else if (arguments.any { GradleSyntax.named(it) != null }) {
            listOf(dependency(configuration, line, arguments, statement, lines))
        } else {
            arguments.map { dependency(configuration, line, listOf(it), statement, lines) }
        }
    }

    /** What one dependency notation, given as call [arguments], declares. */
    private fun dependency(
        configuration: String,
        line: Int,
        arguments: List<List<Node>>,
        statement: List<Node>,
        lines: List<String>,
    ): Statement {
        val named = arguments.mapNotNull(GradleSyntax::named).toMap()
        if (named.isNotEmpty()) {
            val group = named["group"]?.let(GradleSyntax::literal)
            val name = named["name"]?.let(GradleSyntax::literal)
            val project = named["path"]?.let(GradleSyntax::literal)
            // Both group and name must be literals; a missing or non-literal version leaves
            // version null.
            if (group != null && name != null) {
                return Statement(configuration, line, "$group:$name", named["version"]?.let(GradleSyntax::literal))
            }
            // `project(path: ':x')` arrives here as its own arguments.
            if (project != null) return Statement(configuration, line, project = project)
            return unread(configuration, line, statement, lines)
        }
        val argument = arguments.firstOrNull() ?: return unread(configuration, line, statement, lines)
        val head = argument.firstOrNull()
        // "group:name:version" (an "@ext" or classifier suffix is dropped).
        if (head is Token && head.kind == Kind.STRING && argument.size == 1) {
            return notation(configuration, line, head) ?: unread(configuration, line, statement, lines)
        }
        // end is the index just past the dotted name, so end equal to the argument's size means
        // nothing follows it.
        val (call, end) = GradleSyntax.dotted(argument, 0) ?: return unread(configuration, line, statement, lines)
        val inner = (argument.getOrNull(end) as? Group)?.takeIf { it.open == '(' }
        return when {
            // A bare accessor such as `libs.androidx.core` keeps everything after "libs.", here
            // "androidx.core".
            call.startsWith("libs.") && end == argument.size -> Statement(configuration, line, accessor = call.removePrefix("libs."))
            // `libs.x.get()` and `libs.x.asProvider()` name the same library.
            call.startsWith("libs.") && inner != null && inner.children.isEmpty() && end + 1 == argument.size &&
                (call.endsWith(".get") || call.endsWith(".asProvider")) ->
                Statement(configuration, line, accessor = call.removePrefix("libs.").substringBeforeLast('.'))
            // Every remaining form must be exactly one call `name(...)` with nothing after its
            // parentheses.
            inner == null || end + 1 != argument.size -> unread(configuration, line, statement, lines)
            // A wrapper is unwrapped: `platform("a:b:1")` records a:b with version 1, and the
            // wrapper itself is not kept.
            call in WRAPPERS -> dependency(configuration, line, inner.arguments, statement, lines)
            call == "project" -> {
                // `project(":core")` gives ":core"; a named form such as `project(path: ":core")`
                // goes back through dependency, which reads the path entry.
                val only = inner.arguments.singleOrNull()?.let(GradleSyntax::literal)
                if (only != null) Statement(configuration, line, project = only)
                else dependency(configuration, line, inner.arguments, statement, lines)
            }
            call == "kotlin" -> {
                val module = inner.arguments.firstOrNull()?.let(GradleSyntax::literal)
                    ?: return unread(configuration, line, statement, lines)
                // The version may be positional or named (`version = "1.9"`), and only a literal
                // counts; `kotlin("stdlib")` gives "org.jetbrains.kotlin:kotlin-stdlib" with no
                // version.
                val version = inner.arguments.getOrNull(1)?.let { GradleSyntax.named(it)?.second ?: it }?.let(GradleSyntax::literal)
                Statement(configuration, line, "org.jetbrains.kotlin:kotlin-$module", version)
            }
            else -> unread(configuration, line, statement, lines)
        }
    }

    private fun notation(configuration: String, line: Int, string: Token): Statement? {
        // Example: "g:n:1.0:sources@jar" loses "@jar" and splits into g, n, 1.0 and sources,
        // giving coordinate "g:n" and version "1.0"; the classifier is ignored.
        val parts = string.text.substringBefore('@').split(':')
        // A blank or interpolated group or name yields null, and the caller then reports the
        // statement unread.
        if (parts.size < 2 || parts.take(2).any { it.isBlank() || '$' in it }) return null
        // A version given by a variable ("$kotlinVersion") is not a written version.
        val version = parts.getOrNull(2)?.takeIf { it.isNotBlank() && '$' !in it }
        return Statement(configuration, line, "${parts[0]}:${parts[1]}", version)
    }

    private fun unread(configuration: String, line: Int, statement: List<Node>, lines: List<String>): Statement {
        val last = statement.maxOf { it.endLine }
        val text = (line..last).mapNotNull { lines.getOrNull(it - 1) }.joinToString("\n").trim()
        return Statement(configuration, line, unread = text)
    }
}
