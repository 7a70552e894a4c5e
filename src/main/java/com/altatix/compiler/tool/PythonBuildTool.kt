package com.altatix.compiler.tool

import com.altatix.client.request.RunLaunch
import com.altatix.compiler.BuildCheck
import com.altatix.compiler.BuildTool
import com.altatix.compiler.BuildUnit
import com.altatix.compiler.ToolFinder
import com.altatix.compiler.metrics.BuildMeter
import com.altatix.compiler.metrics.PythonMeter
import com.altatix.diagnostic.reader.PyrightReader
import com.altatix.projectmodel.ProjectFiles
import tools.jackson.databind.JsonNode
import tools.jackson.dataformat.toml.TomlMapper

/** Python, type-checked with pyright in the folder of its `pyproject.toml` or `pyrightconfig.json`. */
class PythonBuildTool : BuildTool {

    override val id = "python"
    override val label = "Python"
    override val icon = "python"
    override val manifests = setOf("pyproject.toml", "pyrightconfig.json")
    override val install = "npm install -g pyright"

    override fun units(manifest: String, project: ProjectFiles): List<BuildUnit> {
        val dir = ProjectFiles.parent(manifest)
        // `[project].name` of a pyproject names the unit when it is a string; otherwise the
        // directory's last segment, or the project name at the root.
        val name = project.read(ProjectFiles.join(dir, "pyproject.toml"))?.toml()
            ?.path("project")?.path("name")?.takeIf { it.isString }?.asString()
            ?: dir.substringAfterLast('/').ifEmpty { project.name }
        return listOf(BuildUnit(id, dir, manifest, name))
    }

    override fun check(unit: BuildUnit, project: ProjectFiles, tools: ToolFinder): BuildCheck {
        // The nearest pyright of a virtualenv or node_modules at or above the unit wins over one on
        // the PATH.
        val local = project.upwards(unit.dir)
            .flatMap { dir -> LOCAL.map { ProjectFiles.join(dir, it) } }
            .firstOrNull(project::exists)
            ?.let { project.root.resolve(it).toString() }
        val pyright = local ?: tools.find(listOf("pyright", "basedpyright"), emptyList())?.toString() ?: "pyright"
        // pyright exits 1 when it reports an error; errors outside the project are dropped, so the
        // exit code alone does not fail the build.
        return BuildCheck(RunLaunch(executable = pyright, args = emptyList()), { PyrightReader() }, passing = setOf(0, 1))
    }

    override fun meter(unit: BuildUnit, project: ProjectFiles): BuildMeter = PythonMeter(unit.dir)

    /** Unparseable TOML reads as null, and the unit falls back to its directory name. */
    private fun String.toml(): JsonNode? = try {
        TOML.readTree(this)
    } catch (_: Throwable) {
        null
    }

    private companion object {
        val TOML: TomlMapper = TomlMapper.builder().build()
        val LOCAL = listOf(".venv/bin/pyright", "node_modules/.bin/pyright")
    }
}
