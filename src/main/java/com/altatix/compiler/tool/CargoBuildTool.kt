/*
 * Declares Cargo as a build tool. Each readable `Cargo.toml` not lying beneath a workspace
 * manifest becomes one unit, named after its package. `check` runs `cargo check` across the
 * workspace with short messages parsed by `RustcReader`, and `meter` attaches a `CargoMeter`. TOML
 * parsing goes through one shared mapper, and any parse failure is treated as an absent document.
 */
package com.altatix.compiler.tool

import com.altatix.client.request.RunLaunch
import com.altatix.compiler.BuildCheck
import com.altatix.compiler.BuildTool
import com.altatix.compiler.BuildUnit
import com.altatix.compiler.ToolFinder
import com.altatix.compiler.metrics.BuildMeter
import com.altatix.compiler.metrics.CargoMeter
import com.altatix.diagnostic.reader.RustcReader
import com.altatix.projectmodel.ProjectFiles
import tools.jackson.databind.JsonNode
import tools.jackson.dataformat.toml.TomlMapper

/**
 * A Cargo package, found by its `Cargo.toml`. A package inside an enclosing
 * workspace yields no unit of its own.
 */
class CargoBuildTool : BuildTool {

    override val id = "cargo"
    override val label = "Cargo"
    override val icon = "cargo"
    override val manifests = setOf("Cargo.toml")
    override val install = "curl https://sh.rustup.rs -sSf | sh"

    override fun units(manifest: String, project: ProjectFiles): List<BuildUnit> {
        val dir = ProjectFiles.parent(manifest)
        // An unreadable manifest yields no units.
        val text = project.read(manifest) ?: return emptyList()
        // A member of an enclosing workspace belongs to that unit, never its own.
        val underWorkspace = project.upwards(dir).drop(1).any { ancestor ->
            project.read(ProjectFiles.join(ancestor, "Cargo.toml"))?.toml()?.has("workspace") == true
        }
        // An ancestor counts only when its `Cargo.toml` reads, parses and has a top-level
        // workspace key. An unparsable ancestor manifest is ignored.
        if (underWorkspace) return emptyList()
        // The name is used only if `package.name` is a string. Otherwise the directory's last
        // segment is used, so "crates/core" becomes "core", with the project name as the final
        // fallback.
        val name = text.toml()?.path("package")?.path("name")?.takeIf { it.isString }?.asString()
            ?: dir.substringAfterLast('/').ifEmpty { project.name }
        return listOf(BuildUnit(id, dir, manifest, name))
    }

    override fun check(unit: BuildUnit, project: ProjectFiles, tools: ToolFinder): BuildCheck {
        val cargo = tools.find("cargo")?.toString() ?: "cargo"
        return BuildCheck(
            RunLaunch(
                executable = cargo,
                args = listOf("check", "--workspace", "--all-targets", "--message-format=short"),
            ),
            { RustcReader() },
        )
    }

    override fun meter(unit: BuildUnit, project: ProjectFiles): BuildMeter = CargoMeter()

    /**
     * Catching `Throwable` turns any malformed TOML into null, so callers treat it as missing.
     */
    private fun String.toml(): JsonNode? = try {
        TOML.readTree(this)
    } catch (_: Throwable) {
        null
    }

    private companion object {
        /**
         * One mapper is built once and shared by every instance.
         */
        val TOML: TomlMapper = TomlMapper.builder().build()
    }
}
