package com.altatix.compiler.structure.panel

import com.altatix.client.response.BuildPanelNodeResponse
import com.altatix.projectmodel.ProjectFiles
import com.altatix.projectmodel.nativebuild.MakeProject

/** One group of every target a Makefile declares, read by a line scan. */
internal object MakefileTasks {
    /** The makefiles make looks for in the project's folder, in its search order. */
    fun names(project: PanelProject): List<String> = MakeProject.manifests.map { ProjectFiles.join(project.dir, it) }

    /** The Makefile make would read in the project's folder, or null. */
    fun file(project: PanelProject, files: ProjectFiles): String? =
        names(project).firstOrNull(files::exists)

    /** The group, or nothing when there is no Makefile or no target to run. */
    fun group(project: PanelProject, files: ProjectFiles): BuildPanelNodeResponse? {
        val path = file(project, files) ?: return null
        val text = files.read(path) ?: return null
        val targets = targets(text)
        if (targets.isEmpty()) return null
        return BuildPanelNodeResponse(
            id = "make",
            label = path.substringAfterLast('/'),
            kind = "group",
            detail = "${targets.size} target${if (targets.size == 1) "" else "s"}",
            file = path,
            children = targets.map { target ->
                BuildPanelNodeResponse(
                    id = "make:${target.name}",
                    label = target.name,
                    kind = "task",
                    detail = target.note,
                    run = PanelNodes.run("${project.name}: make ${target.name}", project.dir, listOf("make", target.name), TOOLCHAIN),
                    file = path,
                    line = target.line,
                )
            },
        )
    }

    private class Target(val name: String, val line: Int, val note: String?)

    /**
     * Column-0 `targets: prerequisites` lines, in file order, each name kept at its first line.
     * Variable assignments, recipe lines, pattern rules, `$(…)` names and special `.X` targets are
     * skipped. The note is a trailing `## comment`, or else the first recipe line.
     */
    private fun targets(text: String): List<Target> {
        val lines = text.lines()
        val found = linkedMapOf<String, Target>()
        for ((index, line) in lines.withIndex()) {
            if (line.isEmpty() || line[0].isWhitespace() || line.startsWith("#")) continue
            val colon = line.indexOf(':')
            if (colon <= 0) continue
            val rest = line.substring(colon)
            // "x := 1", "x ::= 1" and "x ?= 1" / "x = 1" (an '=' before the colon) are variables.
            if (rest.startsWith(":=") || rest.startsWith("::=") || '=' in line.substring(0, colon)) continue
            val comment = line.substringAfter("##", "").trim().ifEmpty { null }
            val recipe = lines.getOrNull(index + 1)?.takeIf { it.startsWith("\t") }?.trim()?.ifEmpty { null }
            for (name in line.substring(0, colon).trim().split(Regex("\\s+"))) {
                if (name.isEmpty() || '%' in name || '$' in name || name.startsWith(".")) continue
                found.putIfAbsent(name, Target(name, index + 1, comment ?: recipe))
            }
        }
        return found.values.toList()
    }

    const val TOOLCHAIN = "make"
}
