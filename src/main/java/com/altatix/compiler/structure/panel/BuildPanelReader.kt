package com.altatix.compiler.structure.panel

import com.altatix.client.response.BuildPanelNodeResponse
import com.altatix.client.response.RunConfigurationResponse
import com.altatix.compiler.structure.dependency.DependencyGraph
import com.altatix.compiler.structure.dependency.DependencyTrees
import com.altatix.projectmodel.ProjectFiles

/**
 * Only kinds and read have no default. A reader that overrides nothing else has no graph, an empty
 * layout and just the manifest as input.
 */
interface BuildPanelReader {

    /** The build kinds this reader understands. */
    val kinds: Set<String>

    /** Relative paths of the project's input files; by default just the manifest. */
    fun inputs(project: PanelProject, files: ProjectFiles): List<String> = listOf(project.manifest)

    /** The package manager in use, when the reader can tell; null by default. */
    fun manager(project: PanelProject, files: ProjectFiles): String? = null

    /**
     * Builds nodes from the project files and the known run configurations, without any build tool
     * output.
     */
    fun read(project: PanelProject, files: ProjectFiles, runners: List<RunConfigurationResponse>): List<BuildPanelNodeResponse>

    /** The build's structure section; empty by default. */
    fun layout(project: PanelProject, files: ProjectFiles): List<String> = emptyList()

    /** The dependency graph for `key`, or null when this reader has none. */
    fun graph(project: PanelProject, files: ProjectFiles, key: String): DependencyGraph? = null

    /** Expand [graph] into panel nodes for `key`. */
    fun tree(project: PanelProject, files: ProjectFiles, key: String, graph: DependencyGraph): List<BuildPanelNodeResponse> =
        DependencyTrees.expand(graph, key, "files")
}
