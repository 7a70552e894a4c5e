package com.altatix.compiler.structure.panel

import com.altatix.client.request.RunConfigurationRequest
import com.altatix.client.response.BuildPanelNodeResponse
import com.altatix.compiler.LocalToolFinder
import com.altatix.compiler.ToolFinder
import com.altatix.projectmodel.ProjectFiles
import com.altatix.projectmodel.SkippedFolders
import com.altatix.projectmodel.nativebuild.CMakeProject
import com.altatix.runner.toolchain.Shell

/**
 * Syncs a CMake build panel by running the CMake configure step; the synced tree is the
 * reader's targets section with every node marked as "sync".
 */
class CMakeConfigureSync(
    private val reader: CMakePanelReader = CMakePanelReader(),
    private val tools: ToolFinder = LocalToolFinder(),
) : BuildPanelSync {
    override val kinds = setOf("cmake")

    /**
     * Keeps every CMakeLists.txt at any depth plus all .cmake files outside build output (the
     * configure step writes .cmake files into build/), and joins each path onto project.dir.
     */
    override fun manifests(project: PanelProject, files: ProjectFiles): List<String> =
        files.under(project.dir)
            .filterNot(SkippedFolders::skipped)
            .filter { it.substringAfterLast('/') == "CMakeLists.txt" || it.endsWith(".cmake") }
            .map { ProjectFiles.join(project.dir, it) }

    // Resolve the cmake binary through the tool finder, falling back to a bare "cmake".
    override fun command(project: PanelProject, files: ProjectFiles): RunConfigurationRequest {
        val cmake = CMakeProject(project.dir)
        // The run name is capped at 120 characters; the second configure argument is true only
        // while the project is not yet configured.
        return RunConfigurationRequest(
            name = ("${project.name}: Configure CMake").take(120),
            launch = Shell.commands(cmake.configure(tools.find("cmake")?.toString() ?: "cmake", !cmake.configured(files))),
            cwd = ProjectFiles.cwd(project.dir), toolchain = "cmake",
        )
    }

    /** Reuse the reader's layout, keeping only the resolved project structure. */
    override fun read(project: PanelProject, files: ProjectFiles, output: String): List<BuildPanelNodeResponse> =
        reader.read(project, files, emptyList())
            .filter { it.id == "targets" }
            .map { section ->
                section.copy(children = section.children.map { it.copy(source = "sync") }, source = "sync")
            }
}
