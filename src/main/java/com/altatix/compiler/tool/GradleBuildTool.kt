package com.altatix.compiler.tool

import com.altatix.client.request.RunLaunch
import com.altatix.compiler.BuildCheck
import com.altatix.compiler.BuildTool
import com.altatix.compiler.BuildUnit
import com.altatix.compiler.ToolFinder
import com.altatix.compiler.metrics.BuildMeter
import com.altatix.compiler.metrics.GradleMeter
import com.altatix.diagnostic.DiagnosticReaders
import com.altatix.diagnostic.reader.JavacReader
import com.altatix.diagnostic.reader.KotlincReader
import com.altatix.projectmodel.ProjectFiles
import com.altatix.projectmodel.gradle.GradleSettings
import com.altatix.projectmodel.jvm.BuildWrappers

/**
 * Gradle — compiles main and test sources of the whole build and reads the Kotlin and
 * Java compiler output.
 */
public class GradleBuildTool : BuildTool {

    override val id: String = "gradle"
    override val label: String = "Gradle"
    override val icon: String = "gradle"
    override val manifests: Set<String> =
        setOf("build.gradle", "build.gradle.kts", "settings.gradle", "settings.gradle.kts")
    override val install: String = "brew install gradle, or add the Gradle wrapper (gradle wrapper)"

    override fun units(manifest: String, project: ProjectFiles): List<BuildUnit> {
        val dir = ProjectFiles.parent(manifest)
        // A unit checks its whole build. Anchor it at the nearest ancestor declaring
        // `settings.gradle(.kts)`; failing that, the manifest's own directory.
        val root = project.upwards(dir)
            .firstOrNull { at -> SETTINGS.any { project.exists(ProjectFiles.join(at, it)) } }
            ?: dir
        // The first existing file in this order wins: settings before build scripts, `.kts` before
        // Groovy; the manifest itself is the last resort.
        val aggregator = (SETTINGS + BUILD).map { ProjectFiles.join(root, it) }
            .firstOrNull(project::exists)
            ?: manifest
        // The name comes from rootProjectName when the file declares one; otherwise from the root
        // directory's last segment, or from the project name at the top level.
        val name = rootName(aggregator, project.read(aggregator))
            ?: root.substringAfterLast('/').ifEmpty { project.name }
        return listOf(BuildUnit(id, root, aggregator, name))
    }

    override fun check(unit: BuildUnit, project: ProjectFiles, tools: ToolFinder): BuildCheck =
        check(unit, project, tools, extra = emptyList())

    /** Same as [check], plus `--rerun-tasks` so up-to-date tasks run again. */
    override fun thorough(unit: BuildUnit, project: ProjectFiles, tools: ToolFinder): BuildCheck =
        check(unit, project, tools, extra = listOf("--rerun-tasks"))

    private fun check(
        unit: BuildUnit,
        project: ProjectFiles,
        tools: ToolFinder,
        extra: List<String>,
    ): BuildCheck {
        // The project's wrapper at the build root is preferred over an installed gradle, so the
        // build uses the version it declares.
        val gradle = BuildWrappers.gradleWrapper(unit.dir, project)
            ?: tools.find("gradle")?.toString()
            ?: "gradle"
        return BuildCheck(
            launch = RunLaunch(
                // `classes`/`testClasses` compile main and test sources without running tests.
                // `--continue`: keep building the other modules after one fails.
                executable = gradle,
                args = listOf("classes", "testClasses", "--continue", "--console=plain", "--no-daemon") + extra,
            ),
            readers = { DiagnosticReaders.all(KotlincReader(), JavacReader()) },
        )
    }

    /** Metered only when the wrapper declares Gradle 7 or newer. */
    override fun meter(unit: BuildUnit, project: ProjectFiles): BuildMeter? {
        val wrapper = ProjectFiles.join(unit.dir, "gradle/wrapper/gradle-wrapper.properties")
        // An unreadable wrapper file, or one with no readable major version, leaves the unit
        // unmetered.
        val major = project.read(wrapper)?.let { GradleMeter.wrapperMajor(it) } ?: return null
        if (major < 7) return null
        // The meter gets the build root as an absolute, normalized path.
        return GradleMeter(project.root.resolve(unit.dir).normalize())
    }

    private fun rootName(path: String, text: String?): String? =
        text?.let { GradleSettings.parse(path, it).rootProjectName }

    private companion object {
        val SETTINGS = listOf("settings.gradle.kts", "settings.gradle")
        val BUILD = listOf("build.gradle.kts", "build.gradle")
    }
}
