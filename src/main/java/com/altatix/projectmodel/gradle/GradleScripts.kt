/*
 * Reads a Gradle build script in either DSL for the plugins it applies and the tasks it registers.
 * It also finds the source lines of the statement that holds a given line. Both public functions
 * parse with GradleSyntax and look only at top-level statements and the direct contents of
 * `plugins`, `allprojects`, `subprojects` and `tasks` blocks. declared reads plugin-block lines,
 * applied reads `apply` forms, and task reads registrations. task uses assignment to find the
 * group and description set in a task's body.
 */
package com.altatix.projectmodel.gradle

import com.altatix.projectmodel.gradle.GradleSyntax.Group
import com.altatix.projectmodel.gradle.GradleSyntax.Node
import com.altatix.projectmodel.gradle.GradleSyntax.Token

/** Reads Gradle build scripts in the Groovy (`.gradle`) and Kotlin (`.gradle.kts`) DSLs. */
object GradleScripts {

    /** The plugins and tasks of the script at [path]; only the `.kts` suffix of [path] is read. */
    fun parse(path: String, text: String): GradleScript {
        // Other blocks, such as `afterEvaluate {}`, are not entered, so plugins or tasks declared
        // inside them are not seen.
        val top = GradleSyntax.parse(text, path.endsWith(".kts"))
        val plugins = ArrayList<GradlePlugin>()
        val forAll = ArrayList<GradlePlugin>()
        val forSubprojects = ArrayList<GradlePlugin>()
        val tasks = ArrayList<GradleScript.Task>()
        for (statement in top.statements) {
            when (val block = block(statement)) {
                "plugins" -> (statement.last() as Group).statements.mapNotNullTo(plugins, ::declared)
                "allprojects" -> applied((statement.last() as Group).statements, forAll)
                "subprojects" -> applied((statement.last() as Group).statements, forSubprojects)
                "tasks" -> (statement.last() as Group).statements.mapNotNullTo(tasks) { task(it, inTasks = true) }
                else -> if (block == null) {
                    applied(listOf(statement), plugins)
                    task(statement, inTasks = false)?.let(tasks::add)
                }
            }
        }
        return GradleScript(plugins, forAll, forSubprojects, tasks)
    }

    /**
     * The lines to show for an origin at [line]: the top-level statement holding it, through its
     * closing brace; inside a `tasks {}` block, the statement within it. Null when no statement
     * holds the line.
     */
    fun blockAt(path: String, text: String, line: Int): IntRange? {
        val top = GradleSyntax.parse(text, path.endsWith(".kts"))
        // The first top-level statement whose span covers the line wins; a blank line between
        // statements gives null.
        val statement = top.statements.firstOrNull { line in span(it) } ?: return null
        // A line inside `tasks {}` but outside every inner statement falls back to the whole
        // block.
        if (block(statement) == "tasks") {
            (statement.last() as Group).statements.firstOrNull { line in span(it) }?.let { return span(it) }
        }
        return span(statement)
    }

    /**
     * The end is the largest end line among the nodes, which reaches a closing brace on a later
     * line.
     */
    private fun span(statement: List<Node>): IntRange = statement.first().line..statement.maxOf { it.endLine }

    /** The name of a `name { … }` block statement, or null. */
    private fun block(statement: List<Node>): String? {
        // Only a name followed by a body matches: `plugins { … }` does, while `task x { … }` has
        // three nodes and does not.
        if (statement.size != 2) return null
        val name = statement[0] as? Token ?: return null
        val body = statement[1] as? Group ?: return null
        return if (name.isWord() && body.open == '{') name.text else null
    }

    /** A line of a `plugins {}` block, unless it says `apply false`. */
    private fun declared(statement: List<Node>): GradlePlugin? {
        val first = statement.firstOrNull() as? Token ?: return null
        if (!first.isWord()) return null
        // `apply false` or `.apply(false)` anywhere after the plugin reference excludes it.
        if (statement.zipWithNext().any { (a, b) ->
                (a as? Token)?.isWord("apply") == true &&
                    ((b as? Token)?.isWord("false") == true || (b as? Group)?.children?.singleOrNull()?.let { it as? Token }?.isWord("false") == true)
            }
        ) return null
        // The reference is a call's first argument, `id("x")`, or a bare Groovy string, `id 'x'`;
        // any other shape leaves it null.
        val argument = when (val next = statement.getOrNull(1)) {
            is Group -> if (next.open == '(') next.arguments.firstOrNull() else null
            is Token -> if (next.kind == GradleSyntax.Kind.STRING) listOf(next) else null
            null -> null
        }
        // `kotlin("jvm")` expands to "org.jetbrains.kotlin.jvm". An alias must be exactly a
        // `libs.plugins.` accessor, so `alias(libs.plugins.kotlin.jvm)` records "kotlin.jvm"
        // marked as an alias.
        return when (first.text) {
            "id" -> argument?.let(GradleSyntax::literal)?.let { GradlePlugin(it, first.line) }
            "kotlin" -> argument?.let(GradleSyntax::literal)?.let { GradlePlugin("org.jetbrains.kotlin.$it", first.line) }
            "alias" -> argument?.let { GradleSyntax.dotted(it, 0) }
                ?.takeIf { (name, end) -> end == argument.size && name.startsWith("libs.plugins.") }
                ?.let { (name) -> GradlePlugin(name.removePrefix("libs.plugins."), first.line, alias = true) }
            // A bare plugin name: `java`, `application`, or a backticked one like `java-library`.
            else -> if (statement.size == 1 || (statement[1] as? Token)?.isWord("version") == true) {
                GradlePlugin(first.text, first.line)
            } else {
                null
            }
        }
    }

    /** Plugins applied by `apply plugin:`, `apply(plugin = …)`, `plugins.apply(…)` or `pluginManager.apply(…)`. */
    private fun applied(statements: List<List<Node>>, into: MutableList<GradlePlugin>) {
        for (statement in statements) {
            val first = statement.firstOrNull() as? Token ?: continue
            val id = when {
                !first.isWord() -> null
                first.text == "apply" -> {
                    // `apply(plugin = "x")` has a parenthesised group; Groovy `apply plugin: 'x'`
                    // has none, so the rest of the statement is split into arguments instead.
                    val arguments = (statement.getOrNull(1) as? Group)?.takeIf { it.open == '(' }?.arguments
                        ?: GradleSyntax.arguments(statement.drop(1))
                    arguments.firstNotNullOfOrNull { argument ->
                        GradleSyntax.named(argument)?.takeIf { it.first == "plugin" }?.let { GradleSyntax.literal(it.second) }
                    }
                }
                first.text == "plugins" || first.text == "pluginManager" -> {
                    val call = GradleSyntax.dotted(statement, 0)
                    // Only a direct `plugins.apply(...)` or `pluginManager.apply(...)` call
                    // counts, and its first argument must be a literal.
                    if (call?.first == "${first.text}.apply") {
                        (statement.getOrNull(call.second) as? Group)?.arguments?.firstOrNull()?.let(GradleSyntax::literal)
                    } else {
                        null
                    }
                }
                else -> null
            }
            if (id != null) into += GradlePlugin(id, first.line)
        }
    }

    /**
     * A task registration: `tasks.register("x")`, `tasks.register<T>("x")`, `tasks.create(…)`,
     * `register("x")` inside `tasks {}`, Groovy `task x`, `task x(type: T)`, `task("x")`, and
     * Kotlin `val x by tasks.registering`/`creating`.
     */
    private fun task(statement: List<Node>, inTasks: Boolean): GradleScript.Task? {
        val first = statement.firstOrNull() as? Token ?: return null
        if (!first.isWord()) return null
        // This trailing body is searched later for group and description assignments.
        val body = (statement.last() as? Group)?.takeIf { it.open == '{' }
        var arguments: List<List<Node>>? = null
        val name: String? = when {
            // In `val x by tasks.registering(...)` the name is the variable x; bare `registering`
            // or `creating` counts only inside `tasks {}`.
            first.text == "val" && (statement.getOrNull(2) as? Token)?.isWord("by") == true -> {
                val call = GradleSyntax.dotted(statement, 3)?.first
                if (call == "tasks.registering" || call == "tasks.creating" || (inTasks && (call == "registering" || call == "creating"))) {
                    (statement[1] as? Token)?.takeIf { it.isWord() }?.text
                } else {
                    null
                }
            }
            // `task("x")` takes the first call argument, `task x` and `task x(type: Copy)` take
            // the word, and `task 'x'` takes the token's literal.
            first.text == "task" -> when (val next = statement.getOrNull(1)) {
                is Group -> next.takeIf { it.open == '(' }?.arguments?.also { arguments = it }?.firstOrNull()?.let(GradleSyntax::literal)
                is Token -> when {
                    next.isWord() -> {
                        arguments = (statement.getOrNull(2) as? Group)?.takeIf { it.open == '(' }?.arguments
                        next.text
                    }
                    else -> next.literal
                }
                null -> null
            }
            else -> {
                val (call, end) = GradleSyntax.dotted(statement, 0) ?: return null
                // Outside `tasks {}` the call must start with `tasks.`, so a bare `register(...)`
                // elsewhere is not taken as a task.
                val verbs = if (inTasks) setOf("register", "create", "tasks.register", "tasks.create") else setOf("tasks.register", "tasks.create")
                if (call !in verbs) return null
                // Skip a type argument: register<Copy>("x").
                var at = end
                // Advances to the first `>` and one past it; without any `>` the index runs off
                // the end and no name is found.
                if ((statement.getOrNull(at) as? Token)?.isPunct("<") == true) {
                    while (at < statement.size && (statement[at] as? Token)?.isPunct(">") != true) at++
                    at++
                }
                (statement.getOrNull(at) as? Group)?.takeIf { it.open == '(' }?.arguments?.also { arguments = it }
                    ?.firstOrNull()?.let(GradleSyntax::literal)
            }
        }
        // An absent or empty literal, as in `task("")`, means no task.
        if (name.isNullOrEmpty()) return null
        // Groovy passes group and description as map entries too: task x(group: 'a').
        val given = arguments.orEmpty().mapNotNull(GradleSyntax::named).toMap()
        // A value given as a call argument wins over one assigned in the body, and within the body
        // the first matching statement is used.
        fun assigned(property: String): String? = given[property]?.let(GradleSyntax::literal)
            ?: body?.statements?.firstNotNullOfOrNull { assignment(it, property) }
        return GradleScript.Task(name, first.line, assigned("group"), assigned("description"))
    }

    /** The literal of `property = "x"`, `property "x"`, `property("x")` or `it.property = "x"`. */
    private fun assignment(statement: List<Node>, property: String): String? {
        // `it.group = "x"` is read like `group = "x"` by dropping the leading `it.`.
        val nodes = if ((statement.getOrNull(0) as? Token)?.isWord("it") == true && (statement.getOrNull(1) as? Token)?.isPunct(".") == true) {
            statement.drop(2)
        } else {
            statement
        }
        val name = nodes.getOrNull(0) as? Token ?: return null
        if (!name.isWord(property)) return null
        // The shape must be exact: `name = "x"` has three nodes and `name "x"` or `name("x")` two,
        // so `name = "a" + b` gives null.
        return when (val next = nodes.getOrNull(1)) {
            is Token -> if (next.isPunct("=") && nodes.size == 3) (nodes[2] as? Token)?.literal else next.literal?.takeIf { nodes.size == 2 }
            is Group -> if (next.open == '(' && nodes.size == 2) next.arguments.singleOrNull()?.let(GradleSyntax::literal) else null
            null -> null
        }
    }
}
