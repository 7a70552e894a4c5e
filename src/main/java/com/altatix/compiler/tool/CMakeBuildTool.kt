/*
 * Declares CMake as a build tool. Each `CMakeLists.txt` that `CMakeProject` owns becomes one unit
 * rooted at its directory. `check` produces a launch whose output `GccReader` parses, and it picks
 * between building alone and configuring first depending on the build tree's state.
 */
package com.altatix.compiler.tool

import com.altatix.client.request.RunLaunch
import com.altatix.compiler.BuildCheck
import com.altatix.compiler.BuildTool
import com.altatix.compiler.BuildUnit
import com.altatix.compiler.ToolFinder
import com.altatix.diagnostic.reader.GccReader
import com.altatix.projectmodel.ProjectFiles
import com.altatix.projectmodel.nativebuild.CMakeProject
import com.altatix.runner.toolchain.Shell

/** A CMake project, found by its `CMakeLists.txt`. */
class CMakeBuildTool : BuildTool {

    override val id = "cmake"
    override val label = "CMake"
    override val icon = id
    override val manifests = setOf("CMakeLists.txt")
    override val install = "brew install cmake"

    override fun units(manifest: String, project: ProjectFiles): List<BuildUnit> {
        if (!CMakeProject.owns(manifest, project)) return emptyList()
        val dir = ProjectFiles.parent(manifest)
        // The unit is named by the directory's last segment, or by the project name when that
        // segment is empty.
        return listOf(BuildUnit(id, dir, manifest, dir.substringAfterLast('/').ifEmpty { project.name }))
    }

    override fun check(unit: BuildUnit, project: ProjectFiles, tools: ToolFinder): BuildCheck {
        // When the finder finds nothing, the bare name "cmake" is used.
        val cmake = tools.find("cmake")?.toString() ?: "cmake"
        val words = listOf(cmake, "--build", "build")
        val cmakeProject = CMakeProject(unit.dir)
        // An already configured build tree only needs the build step.
        val launch = if (cmakeProject.configured(project)) {
            // `drop(1)` strips the executable, leaving the args "--build build".
            RunLaunch(executable = cmake, args = words.drop(1))
        } else {
            val configure = cmakeProject.configure(cmake, true)
            // The configure commands run first and the build words last, all joined by
            // `Shell.commands`.
            Shell.commands(configure + listOf(words))
        }
        return BuildCheck(launch, ::GccReader)
    }
}
