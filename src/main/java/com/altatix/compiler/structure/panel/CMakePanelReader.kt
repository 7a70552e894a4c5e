/*
 * Builds the CMake build panel from the project's files: a tasks section with build-all and CTest
 * tasks plus any Makefile group, a targets section from the targets that CMakeProject reports, and
 * a runners section limited to commands starting with cmake or ctest. The inputs method lists the
 * files whose changes affect that result. Each call makes a fresh CMakeProject from project.dir,
 * so nothing is kept between calls.
 */
package com.altatix.compiler.structure.panel

import com.altatix.client.response.BuildPanelNodeResponse
import com.altatix.client.response.RunConfigurationResponse
import com.altatix.projectmodel.ProjectFiles
import com.altatix.projectmodel.nativebuild.CMakeProject
import com.altatix.runner.toolchain.CMakeToolchain

class CMakePanelReader : BuildPanelReader {
    override val kinds = setOf("cmake")

    /**
     * Returns the manifest, CMakeCache.txt in the build directory, and each index name from
     * cmake.indexes joined onto cmake.reply.
     */
    override fun inputs(project: PanelProject, files: ProjectFiles): List<String> {
        val cmake = CMakeProject(project.dir)
        val own = listOf(project.manifest, "${cmake.build}/CMakeCache.txt")
        return own + cmake.indexes(files).map { "${cmake.reply}/$it" }
    }

    override fun read(project: PanelProject, files: ProjectFiles, runners: List<RunConfigurationResponse>): List<BuildPanelNodeResponse> {
        val cmake = CMakeProject(project.dir)

        // Used as the disabled reason; takeUnless gives null once the project is configured, which
        // leaves the task enabled.
        val unconfigured = "Sync the CMake project to configure its build directory."
        val tasks = listOf(
            BuildPanelNodeResponse(
                id = "cmake:build", label = "Build all", kind = "task",
                run = PanelNodes.run("${project.name}: Build all", project.dir, listOf("cmake", "--build", "build"), "cmake"),
                disabled = unconfigured.takeUnless { cmake.configured(files) },
            ),
            BuildPanelNodeResponse(
                id = "cmake:test", label = "Run CTest", kind = "task",
                run = PanelNodes.run(
                    "${project.name}: CTest", project.dir,
                    listOf("ctest", "--test-dir", "build", "--output-on-failure"), "cmake",
                ),
                disabled = "Configure a CMake project with CTest tests first.".takeUnless {
                    // The CTest task stays disabled until CTestTestfile.cmake exists in the build
                    // directory.
                    files.exists("${cmake.build}/CTestTestfile.cmake")
                },
            ),
        )
        val targets = cmake.targets(files).map { target ->
            val type = target.type.lowercase().replace('_', ' ')
            // For type STATIC_LIBRARY and configuration Debug this gives "static library · Debug";
            // a blank part is dropped.
            val detail = listOf(type, target.configuration).filter { it.isNotBlank() }.joinToString(" · ")
            val name = "${target.name}${if (target.configuration.isBlank()) "" else " (${target.configuration})"}"
            // The id includes the configuration, so one target in two configurations gives
            // distinct ids, such as "cmake:Debug:app"; a blank configuration gives "cmake::app".
            BuildPanelNodeResponse(
                id = "cmake:${target.configuration}:${target.name}",
                label = name,
                kind = "target", detail = detail,
                run = PanelNodes.run(
                    "${project.name}: Build $name".take(120), project.dir,
                    listOf("cmake") + target.buildArgs("build"), "cmake",
                ),
                // Runnable targets carry their launch config.
                actions = CMakeToolchain.launch(target, project.dir, files)?.let { mapOf("run" to it) } ?: emptyMap(),
                file = target.file, line = target.line,
            )
        }

        // listOfNotNull drops any section that these helpers return as null.
        return listOfNotNull(
            PanelNodes.section("tasks", "Tasks", tasks + listOfNotNull(MakefileTasks.group(project, files))),
            PanelNodes.section("targets", "Targets", targets),
            PanelNodes.runners(project.dir, runners) { it.firstOrNull() in setOf("cmake", "ctest") },
        )
    }
}
