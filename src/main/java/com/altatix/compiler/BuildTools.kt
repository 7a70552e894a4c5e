/*
 * Registry that finds build units across all its tools, one manifest at a time, and looks tools up
 * by id.
 */
package com.altatix.compiler

import com.altatix.compiler.tool.CMakeBuildTool
import com.altatix.compiler.tool.CargoBuildTool
import com.altatix.compiler.tool.GoBuildTool
import com.altatix.compiler.tool.GradleBuildTool
import com.altatix.compiler.tool.MakeBuildTool
import com.altatix.compiler.tool.PythonBuildTool
import com.altatix.compiler.tool.TypeScriptBuildTool
import com.altatix.projectmodel.ManifestIndex
import com.altatix.projectmodel.ProjectFiles

class BuildTools(
  val tools: List<BuildTool>,
) {
  private val byId = tools.associateBy { it.id }

  fun tool(id: String): BuildTool? = byId[id]

  /**
   * Units are deduplicated by id, keeping the first one found in tool order. They are then sorted
   * shallow first by directory depth, where "" is 0, "app" is 1 and "app/web" is 2, with ties
   * broken by dir and then tool, and the list is capped at MAX_UNITS.
   */
  fun units(project: ProjectFiles): List<BuildUnit> {
    val index = ManifestIndex(project.files)
    // Each tool reads at most MAX_MANIFESTS matching manifests, and a manifest whose units call
    // throws adds nothing.
    return tools
      .flatMap { tool ->
        index.named(tool.manifests).take(MAX_MANIFESTS)
          .flatMap { manifest -> runCatching { tool.units(manifest, project) }.getOrElse { emptyList() } }
      }.distinctBy { it.id }
      .sortedWith(
        compareBy<BuildUnit> { unit ->
          unit.dir.count { it == '/' } + (if (unit.dir.isEmpty()) 0 else 1)
        }.thenBy { it.dir }.thenBy { it.tool },
      ).take(MAX_UNITS)
  }

  companion object {
    const val MAX_MANIFESTS = 64
    const val MAX_UNITS = 200

    fun default() =
      BuildTools(
        listOf(
          GradleBuildTool(),
          TypeScriptBuildTool(),
          PythonBuildTool(),
          GoBuildTool(),
          CargoBuildTool(),
          CMakeBuildTool(),
          MakeBuildTool(),
        ),
      )
  }
}
