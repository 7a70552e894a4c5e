/*
 * Builds a shell command that fetches Cargo dependencies and prints the workspace metadata, then
 * turns that output into build-panel nodes. `command` supplies the run configuration. `read`
 * passes the captured output through `parse`, which makes each package's manifest and target paths
 * relative to the files root, and hands the resulting crate list to `CargoPanelReader.tree`.
 * `manifests` and `layout` list the project files that matter for syncing, and `manifests` falls
 * back to the root `Cargo.toml` when the reader finds no crates. Calls share no state beyond the
 * injected reader and executable finder.
 */
package com.altatix.compiler.structure.panel

import com.altatix.client.Json
import com.altatix.client.request.RunConfigurationRequest
import com.altatix.client.request.RunLaunch
import com.altatix.client.response.BuildPanelNodeResponse
import com.altatix.languagehost.ExecutableFinder
import com.altatix.projectmodel.ProjectFiles
import java.nio.file.Path

/**
 * Syncs a Cargo project by running `cargo fetch` and `cargo metadata --no-deps`, then reads the
 * crate and target list from the metadata output.
 */
class CargoMetadataSync(
    private val reader: CargoPanelReader = CargoPanelReader(),
    private val executables: ExecutableFinder = ExecutableFinder(),
) : BuildPanelSync {
    override val kinds: Set<String> = setOf("cargo")

    override fun command(project: PanelProject, files: ProjectFiles): RunConfigurationRequest {
        // Uses the located cargo path when one is found, otherwise the bare name, which the shell
        // resolves through PATH; either way it is quoted through sh() inside the command.
        val cargo = executables.find("cargo")?.toString() ?: "cargo"
        return RunConfigurationRequest(
            name = "Sync ${project.name}",
            launch = RunLaunch(
                "shell",
                executable = "/bin/sh",
                command = "${cargo.sh()} fetch && ${cargo.sh()} metadata --format-version 1 --no-deps",
            ),
            cwd = project.dir.ifEmpty { "." },
            env = CargoPanelReader.ENV,
            toolchain = "cargo",
        )
    }

    override fun manifests(project: PanelProject, files: ProjectFiles): List<String> {
        val crates = reader.crates(project, files).map { it.manifest }
        // With no crates found, reports only the Cargo.toml expected directly in the project
        // directory.
        return crates.ifEmpty { listOf(ProjectFiles.join(project.dir, "Cargo.toml")) }
    }

    override fun layout(project: PanelProject, files: ProjectFiles): List<String> =
        files.under(project.dir)
            .filter { it.endsWith(".rs") }
            .filter { path ->
                val parts = path.split('/')
                // Drops any path with a SKIPPED segment first; then "src/bin/tool.rs" is kept
                // because "bin" is in LAYOUT, "src/lib.rs" is kept through ROOTS, and
                // "src/util.rs" is dropped.
                parts.none { it in CargoPanelReader.SKIPPED } &&
                    (parts.any { it in LAYOUT } || parts.last() in ROOTS)
            }
            .map { ProjectFiles.join(project.dir, it) }
            .sorted()

    /**
     * Output that does not parse as metadata yields an empty node list rather than an error.
     */
    override fun read(
        project: PanelProject,
        files: ProjectFiles,
        output: String,
    ): List<BuildPanelNodeResponse> = parse(output, files.root)
        ?.let { reader.tree(project, it, "sync") }
        ?: emptyList()

    /** Parses metadata JSON into the workspace's own crate list; null when the output is not. */
    internal fun parse(output: String, root: Path): List<CargoCrate>? {
        // Skips any text printed before the first '{'; with no brace at all, coerceAtLeast(0)
        // keeps the whole string.
        val text = output.substring(output.indexOf('{').coerceAtLeast(0))
        val document = runCatching { Json.mapper.readTree(text) }.getOrNull() ?: return null
        // A missing or non-array "packages" field means the text is not metadata, so the result is
        // null.
        val packages = document["packages"]?.takeIf { it.isArray } ?: return null

        // Paths are also matched against the real path, so absolute paths through resolved
        // symlinks can still be made relative; if resolution fails, root is simply checked twice.
        val resolved = runCatching { root.toRealPath() }.getOrDefault(root)

        fun relative(path: String): String? {
            val absolute = Path.of(path)
            // Tries root before its real path, returns null when the path lies under neither, and
            // turns backslashes into '/'.
            return listOf(root, resolved).firstNotNullOfOrNull { base ->
                absolute.takeIf { it.startsWith(base) }?.let { base.relativize(it).toString() }
            }?.replace('\\', '/')
        }

        return packages.values().map { pkg ->
            val manifest = relative(pkg.path("manifest_path").asString())
                ?: pkg.path("manifest_path").asString()
            // A manifest outside the root stays absolute, so dir becomes its absolute parent; a
            // target with an empty kind array counts as "lib", and a src_path outside the root
            // gives a null file.
            CargoCrate(
                name = pkg.path("name").asString(),
                dir = ProjectFiles.parent(manifest),
                manifest = manifest,
                targets = pkg.path("targets").values().map { target ->
                    CargoTarget(
                        kind = target.path("kind").toList().firstOrNull()?.asString() ?: "lib",
                        name = target.path("name").asString(),
                        file = relative(target.path("src_path").asString()),
                    )
                },
            )
        }
    }

    /** Single-quotes the word for /bin/sh unless it only contains plain characters. */
    private fun String.sh(): String = if (PLAIN.matches(this)) this else "'${replace("'", "'\\''")}'"

    private companion object {
        val LAYOUT = setOf("bin", "tests", "examples", "benches")
        val ROOTS = setOf("build.rs", "main.rs", "lib.rs")
        /**
         * Words matching PLAIN pass unquoted; any other word is single-quoted, so it's becomes
         * 'it'\''s'.
         */
        val PLAIN = Regex("[A-Za-z0-9_./:=@+,%-]+")
    }
}
