package com.altatix.compiler.tool

import com.altatix.client.request.RunLaunch
import com.altatix.compiler.BuildCheck
import com.altatix.compiler.BuildSetup
import com.altatix.compiler.BuildTool
import com.altatix.compiler.BuildUnit
import com.altatix.compiler.ToolFinder
import com.altatix.compiler.metrics.BuildMeter
import com.altatix.compiler.metrics.TypeScriptMeter
import com.altatix.diagnostic.reader.TscReader
import com.altatix.projectmodel.JsonLines
import com.altatix.projectmodel.ProjectFiles
import com.altatix.projectmodel.node.NodeManagers
import tools.jackson.databind.JsonNode

/**
 * TypeScript, scoped to one tsconfig.json and its folder. A tsconfig with object entries in
 * `references[]` and an empty `files[]` is a solution file and is checked with `tsc -b`; any other
 * is checked with `tsc --noEmit -p`. A tsconfig that has other tsconfigs below it but names none
 * of `include`, `files` or `references` is only a base for them and makes no unit of its own.
 */
class TypeScriptBuildTool : BuildTool {

    override val id = "typescript"
    override val label = "TypeScript"
    override val icon = "typescript"
    override val manifests = setOf("tsconfig.json")
    override val install = "npm install --save-dev typescript"

    override fun units(manifest: String, project: ProjectFiles): List<BuildUnit> {
        val dir = ProjectFiles.parent(manifest)
        val source = project.read(manifest) ?: return emptyList()
        // Other tsconfigs below this one: if this config names no sources of its own, it is
        // only a base for them and stays out of the picker.
        val nested = project.files.any {
            // Only files named exactly tsconfig.json count, so a sibling like tsconfig.build.json
            // does not make this a base. With an empty dir (a root tsconfig), every other tsconfig
            // in the project counts as nested.
            it != manifest && it.substringAfterLast('/') == "tsconfig.json" &&
                (dir.isEmpty() || it.startsWith("$dir/"))
        }
        if (nested) {
            val config = json(source)
            // A config that fails to parse is also treated as a base when it has tsconfigs below
            // it.
            val base = config == null || SOURCES.none { config.has(it) }
            if (base) return emptyList()
        }
        val pkg = project.read(ProjectFiles.join(dir, "package.json"))
        // A non-string "name" is ignored. At the project root the folder name is empty, so the
        // project name is used.
        val name = pkg?.let(::json)?.path("name")?.takeIf { it.isString }?.asString()
            ?: dir.substringAfterLast('/').ifEmpty { project.name }
        return listOf(BuildUnit(id, dir, manifest, name))
    }

    override fun check(unit: BuildUnit, project: ProjectFiles, tools: ToolFinder): BuildCheck {
        // The nearest node_modules/.bin/tsc at or above the unit wins over one on the PATH. A bare
        // "tsc" is the last resort.
        val local = project.upwards(unit.dir)
            .map { ProjectFiles.join(it, "node_modules/.bin") }
            .firstOrNull { project.exists(ProjectFiles.join(it, "tsc")) }?.let {
                project.root.resolve(it).resolve("tsc").toString()
            }
        val tsc = local ?: tools.find("tsc")?.toString() ?: "tsc"

        val config = project.read(unit.manifest)?.let(::json)
        // Both conditions are needed: a missing `files` key is not an empty array, so such a
        // config still gets `-p`.
        val solution = config != null && config.path("references").let { r -> r.isArray && r.any { it.isObject } } &&
            config.path("files").let { f -> f.isArray && f.isEmpty }
        // With pretty output off, tsc prints each diagnostic uncolored and unframed.
        val args = if (solution) listOf("-b", "--pretty", "false")
                   else listOf("--noEmit", "-p", "tsconfig.json", "--pretty", "false")

        return BuildCheck(RunLaunch(executable = tsc, args = args), { TscReader() })
    }

    override fun setup(unit: BuildUnit, project: ProjectFiles, tools: ToolFinder): BuildSetup? {
        val above = project.upwards(unit.dir)
        if (above.any { project.exists(ProjectFiles.join(it, "node_modules/.bin/tsc")) }) return null
        val manifest = above.firstOrNull { project.exists(ProjectFiles.join(it, "package.json")) }
            ?: return null
        // Any package.json above may declare typescript, not only the nearest one. An unreadable
        // one counts as not declaring it.
        val usesTypeScript = above.any { dir ->
            val pkg = project.read(ProjectFiles.join(dir, "package.json"))?.let(::json) ?: return@any false
            DEPENDENCIES.any { pkg.path(it).has("typescript") }
        }
        if (!usesTypeScript) return null
        val root = NodeManagers.installDir(manifest, project)
        val manager = NodeManagers.manager(manifest, project)
        val exe = tools.find(manager)?.toString() ?: manager
        return BuildSetup(
            "Its packages are not installed (no node_modules), so TypeScript would not find React, its types or tsc itself.",
            "$manager install", RunLaunch(executable = exe, args = listOf("install")), root,
        )
    }

    override fun meter(unit: BuildUnit, project: ProjectFiles): BuildMeter =
        TypeScriptMeter(unit.dir, project.root.resolve(unit.dir))

    private companion object {
        val DEPENDENCIES = listOf("dependencies", "devDependencies", "peerDependencies", "optionalDependencies")

        /** Keys through which a tsconfig names sources of its own. */
        val SOURCES = listOf("include", "files", "references")
    }

    /**
     * Malformed text yields null rather than throwing.
     */
    private fun json(text: String): JsonNode? = runCatching { JsonLines.JSONC.readTree(text) }.getOrNull()
}
