/*
 * Turns each makefile that MakeProject claims into one build unit at that makefile's directory,
 * then checks a unit by running make with no arguments. The executable comes from the ToolFinder,
 * or the bare name when none is found, and its output is read as GCC-style diagnostics.
 */
package com.altatix.compiler.tool

import com.altatix.client.request.RunLaunch
import com.altatix.compiler.BuildCheck
import com.altatix.compiler.BuildTool
import com.altatix.compiler.BuildUnit
import com.altatix.compiler.ToolFinder
import com.altatix.projectmodel.ProjectFiles
import com.altatix.projectmodel.nativebuild.MakeProject
import com.altatix.diagnostic.reader.GccReader

/** GNU Make — runs `make` with its default target and reads GCC-style output. */
public class MakeBuildTool : BuildTool {

    override val id: String = "make"
    override val label: String = "Make"
    override val icon: String = "make"
    override val manifests: LinkedHashSet<String> = MakeProject.manifests
    override val install: String = "xcode-select --install"

    override fun units(manifest: String, project: ProjectFiles): List<BuildUnit> {
        // Only manifests that MakeProject claims become units.
        if (!MakeProject.owns(manifest, project)) return emptyList()
        val dir = ProjectFiles.parent(manifest)
        // The unit is named after the last directory segment, so "lib/core" gives "core". A
        // manifest at the project root has an empty directory, so the project name is used
        // instead.
        return listOf(BuildUnit(id, dir, manifest, dir.substringAfterLast('/').ifEmpty { project.name }))
    }

    /**
     * No target is passed, so make builds whatever its default target is.
     */
    override fun check(unit: BuildUnit, project: ProjectFiles, tools: ToolFinder): BuildCheck =
        BuildCheck(
            launch = RunLaunch(executable = tools.find("make")?.toString() ?: "make"),
            readers = { GccReader() },
        )
}
