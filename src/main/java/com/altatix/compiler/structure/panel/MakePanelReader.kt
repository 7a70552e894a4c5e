/*
 * Builds the build panel for make projects: a Tasks section with the Makefile's task group and a
 * Bear capture task, then the run configurations whose command starts with make, gmake or bear.
 * listOfNotNull drops any null entry, so a project without a usable Makefile group still gets the
 * capture task.
 */
package com.altatix.compiler.structure.panel

import com.altatix.client.response.BuildPanelNodeResponse
import com.altatix.client.response.RunConfigurationResponse
import com.altatix.compiler.LocalToolFinder
import com.altatix.compiler.ToolFinder
import com.altatix.projectmodel.ProjectFiles

internal class MakePanelReader(private val tools: ToolFinder = LocalToolFinder()) : BuildPanelReader {
    override val kinds = setOf("make")

    override fun inputs(project: PanelProject, files: ProjectFiles) = MakefileTasks.names(project)

    override fun read(
        project: PanelProject,
        files: ProjectFiles,
        runners: List<RunConfigurationResponse>,
    ) = listOfNotNull(
        PanelNodes.section(
            id = "tasks",
            label = "Tasks",
            children = listOfNotNull(MakefileTasks.group(project, files), capture(project)),
        ),
        PanelNodes.runners(project.dir, runners) { words -> words.firstOrNull() in setOf("make", "gmake", "bear") },
    )

    /** A task that rebuilds the default target under Bear to write compile commands for clangd. */
    private fun capture(project: PanelProject): BuildPanelNodeResponse {
        // A missing Bear still yields the task: the command falls back to the bare name "bear" and
        // the note below explains how to install it.
        val bear = tools.find("bear")
        // The make -B flag forces every target to rebuild, so Bear sees each compile command
        // rather than only the stale ones.
        return BuildPanelNodeResponse(
            id = "make:compile-commands",
            label = "Capture compile commands",
            kind = "task",
            detail = "Rebuild the default target with Bear for clangd",
            run = PanelNodes.run(
                name = "${project.name}: Capture compile commands".take(120),
                dir = project.dir,
                command = listOf(bear?.toString() ?: "bear", "--", "make", "-B"),
                toolchain = "make",
            ),
            note = if (bear == null) {
                "Install Bear in Settings → Languages → C and C++ to capture compile commands."
            } else {
                null
            },
        )
    }
}
