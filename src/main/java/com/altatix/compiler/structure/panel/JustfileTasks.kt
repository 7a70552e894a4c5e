package com.altatix.compiler.structure.panel

import com.altatix.client.response.BuildPanelNodeResponse
import com.altatix.projectmodel.ProjectFiles
import com.altatix.sourceparser.SyntaxParser
import com.altatix.sourceparser.just.JustRecipes

/** One group of every recipe a justfile declares. */
internal object JustfileTasks {
    private val NAMES = setOf("justfile", ".justfile")

    fun names(project: PanelProject): List<String> = listOf("justfile", "Justfile", ".justfile")
        .map { ProjectFiles.join(project.dir, it) }

    fun file(project: PanelProject, files: ProjectFiles): String? =
        files.under(project.dir)
            // Compared in lower case, so "Justfile" counts too.
            .filter { '/' !in it && it.lowercase() in NAMES }
            .minOrNull()?.let { ProjectFiles.join(project.dir, it) }

    /** The group, or nothing when there is no justfile or no recipe to run. */
    fun group(project: PanelProject, files: ProjectFiles): BuildPanelNodeResponse? {
        val path = file(project, files) ?: return null
        val text = files.read(path) ?: return null
        // A parse failure is treated like an empty justfile, so the group is omitted. distinctBy
        // keeps the first recipe of each name.
        val recipes = (runCatching { JustRecipes.read(SyntaxParser.parse("just", text)) }
            .getOrNull() ?: emptyList())
            .distinctBy { it.name }
        if (recipes.isEmpty()) return null
        return BuildPanelNodeResponse(
            id = "just",
            label = path.substringAfterLast('/'),
            kind = "group",
            detail = "${recipes.size} recipe${if (recipes.size == 1) "" else "s"}",
            file = path,
            children = recipes.map { recipe ->
                // A parameter the caller supplies has to be named on the command line, so running
                // the bare recipe would fail.
                val required = recipe.required
                // For example, required ["env"] gives "just deploy <env>" as the detail.
                val prompted = required.takeIf { it.isNotEmpty() }
                    ?.let { "just ${recipe.name} ${it.joinToString(" ") { name -> "<$name>" }}" }
                BuildPanelNodeResponse(
                    id = "just:" + recipe.name,
                    label = recipe.name,
                    kind = "task",
                    detail = prompted ?: recipe.note ?: recipe.body.firstOrNull(),
                    // Only a recipe without required parameters runs directly.
                    run = if (prompted != null) null
                    else PanelNodes.run("${project.name}: just ${recipe.name}", project.dir, listOf("just", recipe.name), TOOLCHAIN),
                    file = path,
                    line = recipe.line,
                )
            },
        )
    }

    const val TOOLCHAIN = "just"
}
