package com.altatix.projectmodel.gradle

import com.altatix.projectmodel.gradle.GradleSyntax.Group
import com.altatix.projectmodel.gradle.GradleSyntax.Node
import com.altatix.projectmodel.gradle.GradleSyntax.Token

/**
 * What a settings script says: the root project's name and the projects it includes. The default,
 * `GradleSettings()`, is a build without a settings file, which includes nothing.
 */
class GradleSettings(
    val rootProjectName: String? = null,
    private val included: Set<String> = emptySet(),
    /** True when an include could not be read literally (a variable, a loop), so any path may be included. */
    private val dynamic: Boolean = false,
) {
    /**
     * True when the project at [path] ("app:core", a leading ':' ignored) is included, either
     * itself or as an ancestor of an included project, which Gradle creates too.
     */
    fun includes(path: String): Boolean {
        if (dynamic) return true
        val asked = path.removePrefix(":")
        return included.any { it == asked || it.startsWith("$asked:") }
    }

    companion object {
        fun parse(path: String, text: String): GradleSettings {
            var name: String? = null
            val included = LinkedHashSet<String>()
            var dynamic = false

            fun visit(nodes: List<Node>) {
                for (statement in GradleSyntax.statements(nodes)) {
                    val (call, end) = GradleSyntax.dotted(statement, 0) ?: (null to 0)
                    when (call) {
                        "rootProject.name" -> {
                            val value = statement.drop(end).let { if ((it.firstOrNull() as? Token)?.isPunct("=") == true) it.drop(1) else it }
                            name = GradleSyntax.literal(value) ?: name
                        }
                        "include", "includeFlat" -> {
                            val group = statement.getOrNull(end) as? Group
                            val arguments = if (group != null && group.open == '(') group.arguments
                            else GradleSyntax.arguments(statement.drop(end))
                            for (argument in arguments) {
                                val literal = GradleSyntax.literal(argument)
                                if (literal == null) dynamic = true
                                else included += literal.removePrefix(":")
                            }
                            if (arguments.isEmpty()) dynamic = true
                        }
                    }
                    // Includes inside blocks and lambdas (if, forEach) are read too; one reached
                    // with a non-literal argument makes the settings dynamic.
                    for (node in statement) if (node is Group) visit(node.children)
                }
            }
            visit(GradleSyntax.parse(text, path.endsWith(".kts")).children)
            return GradleSettings(name, included, dynamic)
        }
    }
}
