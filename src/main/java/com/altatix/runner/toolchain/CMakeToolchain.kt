package com.altatix.runner.toolchain

import com.altatix.client.request.RunConfigurationRequest
import com.altatix.client.request.RunLaunch
import com.altatix.projectmodel.ProjectFiles
import com.altatix.projectmodel.nativebuild.CMakeProject

/** Runs of CMake targets. */
object CMakeToolchain {
    /** Runs the program an executable [target] builds, in the project folder [dir]; null for any other target. */
    fun launch(target: CMakeProject.Target, dir: String, files: ProjectFiles): RunConfigurationRequest? {
        if (target.type != "EXECUTABLE") return null
        val artifact = target.artifacts.firstOrNull() ?: return null
        val program = if (artifact.startsWith("/")) artifact else files.root.resolve(artifact).toString()
        return RunConfigurationRequest(
            name = "Run ${target.name}",
            launch = RunLaunch(executable = program),
            cwd = ProjectFiles.cwd(dir),
            toolchain = "cmake",
        )
    }
}
