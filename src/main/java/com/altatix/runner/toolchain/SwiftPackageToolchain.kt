/*
 * Suggests one `swift run <name>` run per executable in a Swift package manifest, started in the
 * manifest's folder. Executable products come first, and executable targets are used only when no
 * product is executable.
 */
package com.altatix.runner.toolchain

import com.altatix.client.request.RunConfigurationRequest
import com.altatix.client.request.RunLaunch
import com.altatix.projectmodel.ProjectFiles
import com.altatix.projectmodel.swift.SwiftPackageManifest

/** Swift packages: each executable product, else each executable target, runs with `swift run`. */
class SwiftPackageToolchain : RunToolchain {
    override val id = "swift"

    override fun suggest(manifest: String, files: ProjectFiles): List<RunSuggestion> {
        val text = files.read(manifest) ?: return emptyList()
        val parsed = SwiftPackageManifest.read(text)
        val dir = ProjectFiles.parent(manifest)
        // A manifest at the root has an empty folder, so the project name falls back to
        // `files.name`.
        val project = dir.substringAfterLast('/').ifEmpty { files.name }
        val products = parsed.products.filter { it.kind == "executable" }.map { it.name }
        // For example, products [cli] with targets [cli, tool] give only cli, because targets
        // count only when no product is executable.
        val names = products.ifEmpty { parsed.targets.filter { it.kind == "executableTarget" }.map { it.name } }
        // `distinct` keeps a name listed twice from becoming two runs.
        return names.distinct().map { name ->
            RunSuggestion(
                RunConfigurationRequest(
                    name = "$project: $name",
                    launch = RunLaunch(executable = "swift", args = listOf("run", name)),
                    cwd = ProjectFiles.cwd(dir),
                    toolchain = id,
                ),
            )
        }
    }
}
