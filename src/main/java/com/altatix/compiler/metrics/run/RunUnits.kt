package com.altatix.compiler.metrics.run

import com.altatix.compiler.BuildTools
import com.altatix.compiler.BuildUnit
import com.altatix.projectmodel.ProjectFiles

/**
 * The unit a build's measure belongs to: where its command ran.
 */
object RunUnits {
    /** The most specific unit holding [cwd], optionally of one [tool]. */
    fun owner(units: List<BuildUnit>, cwd: String, tool: String?): BuildUnit? = units
        .filter { (tool == null || it.tool == tool) && holds(it.dir, cwd) }
        .maxByOrNull { if (it.dir.isEmpty()) 0 else it.dir.count { c -> c == '/' } + 1 }

    /** Every unit read from the manifests in [cwd] and the directories above it, each once. */
    fun around(project: ProjectFiles, cwd: String, tools: BuildTools): List<BuildUnit> =
        project.upwards(cwd).flatMap { dir ->
            tools.tools.flatMap { tool ->
                tool.manifests.map { manifest -> ProjectFiles.join(dir, manifest) }
                    .filter(project::exists)
                    .flatMap { manifest -> runCatching { tool.units(manifest, project) }.getOrDefault(emptyList()) }
            }
        }.distinctBy { it.id }

    /** A unit holds its own directory and everything beneath it; the empty directory holds everything. */
    fun holds(dir: String, cwd: String): Boolean = dir.isEmpty() || cwd == dir || cwd.startsWith("$dir/")
}
