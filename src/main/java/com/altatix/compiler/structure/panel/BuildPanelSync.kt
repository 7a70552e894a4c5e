package com.altatix.compiler.structure.panel

import com.altatix.client.request.RunConfigurationRequest
import com.altatix.client.response.BuildPanelNodeResponse
import com.altatix.compiler.structure.dependency.DependencyGraph
import com.altatix.compiler.structure.dependency.DependencyTrees
import com.altatix.projectmodel.ProjectFiles

/**
 * How a build system's dependency tree is read by running the build tool and parsing its output.
 */
interface BuildPanelSync {

    /** The build kinds this sync produces dependencies for. */
    val kinds: Set<String>

    /** The command to run for the sync, or null when there is none. */
    fun command(project: PanelProject, files: ProjectFiles): RunConfigurationRequest?

    /** The project files whose content the result depends on — the fingerprint inputs. */
    fun manifests(project: PanelProject, files: ProjectFiles): List<String>

    /** The build's structure section; empty by default. */
    fun layout(project: PanelProject, files: ProjectFiles): List<String> = emptyList()

    /** Nodes parsed from the command's output. */
    fun read(project: PanelProject, files: ProjectFiles, output: String): List<BuildPanelNodeResponse>

    /** Every dependency graph parsed from one output, keyed by name; empty by default. */
    fun graphs(project: PanelProject, files: ProjectFiles, output: String): Map<String, DependencyGraph> = emptyMap()

    /** Expand one synced graph under [key]. */
    fun tree(project: PanelProject, files: ProjectFiles, key: String, graph: DependencyGraph): List<BuildPanelNodeResponse> =
        DependencyTrees.expand(graph, key)
}
