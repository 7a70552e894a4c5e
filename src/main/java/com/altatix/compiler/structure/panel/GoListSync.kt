package com.altatix.compiler.structure.panel

import com.altatix.client.Json
import com.altatix.client.request.RunConfigurationRequest
import com.altatix.client.request.RunLaunch
import com.altatix.client.response.BuildPanelNodeResponse
import com.altatix.compiler.structure.dependency.DependencyGraph
import com.altatix.languagehost.ExecutableFinder
import com.altatix.projectmodel.ProjectFiles
import tools.jackson.databind.JsonNode
import java.nio.file.Path

/**
 * Go packages come from `go list -e -json ./...`, one JSON object per package.
 *
 * The go executable path is quoted before it reaches the shell so a path with spaces still runs.
 */
class GoListSync(
    private val reader: GoPanelReader = GoPanelReader(),
    private val executables: ExecutableFinder = ExecutableFinder(),
) : BuildPanelSync {
    override val kinds = setOf("go")

    override fun command(project: PanelProject, files: ProjectFiles): RunConfigurationRequest {
        // When go is not found, the bare name is left for the shell to look up on PATH.
        val go = quote(executables.find("go")?.toString() ?: "go")
        // The && means go list runs only after go mod download succeeds.
        return RunConfigurationRequest(
            name = "Sync ${project.name}",
            launch =
                RunLaunch(
                    mode = "shell",
                    executable = "/bin/sh",
                    command = "$go mod download && $go list -e -json ./...",
                ),
            cwd = project.dir.ifEmpty { "." },
            toolchain = "go",
        )
    }

    /**
     * Only manifests that exist are returned, so a module without go.work yields just go.mod.
     */
    override fun manifests(project: PanelProject, files: ProjectFiles): List<String> =
        listOf("go.mod", "go.work")
            .map { ProjectFiles.join(project.dir, it) }
            .filter(files::exists)

    /**
     * Sorting keeps the file list in the same order from call to call.
     */
    override fun layout(project: PanelProject, files: ProjectFiles): List<String> =
        files.under(project.dir)
            .asSequence()
            .filter { it.endsWith(".go") }
            .map { ProjectFiles.join(project.dir, it) }
            .sorted()
            .toList()

    override fun read(
        project: PanelProject,
        files: ProjectFiles,
        output: String,
    ): List<BuildPanelNodeResponse> {
        val module = files.root.resolve(project.dir).normalize()
        val packages = parse(output, module, project.dir) ?: return emptyList()
        return reader.tree(project, packages, source = "sync")
    }

    /**
     * `-json` prints a stream of objects back to back, so one `readTree` call would keep only the
     * first and drop the rest of the module. Everything before the first object is skipped.
     */
    internal fun parse(output: String, module: Path, dir: String): List<GoPackage>? {
        val start = output.indexOf('{')
        if (start < 0) return null
        // Output that cannot be read is treated like a failed run.
        val nodes =
            runCatching {
                Json.mapper.readerFor(JsonNode::class.java).readValues<JsonNode>(output.substring(start)).readAll()
            }.getOrNull() ?: return null
        // Output with no objects counts as a failed run, the same as unreadable output.
        if (nodes.isEmpty()) return null
        // Package paths may come back resolved through symlinks, so the module's real path is tried
        // alongside the package's own module directory and the recorded module path.
        val real = runCatching { module.toRealPath() }.getOrDefault(module)
        // Packages are ordered shallow first, then by name: "", "a", "b", "a/x".
        return nodes.toList().mapNotNull { node ->
                val packageDir =
                    node.path("Dir").asString().ifBlank { null }?.let { Path.of(it) } ?: return@mapNotNull null
                val top = node.path("Module").path("Dir").asString().ifBlank { null }?.let { Path.of(it) }
                // The first root that contains the package wins, and a package outside all of them
                // is dropped.
                val root = listOfNotNull(top, real, module).firstOrNull { packageDir.startsWith(it) }
                    ?: return@mapNotNull null
                // Separators become '/' so the depth sort counts them on every platform. The
                // module root itself gives "".
                val inside = root.relativize(packageDir).toString().replace('\\', '/')
                // Plain sources are preferred over test files as the sample.
                val sample = (node.strings("GoFiles") + node.strings("TestGoFiles")).firstOrNull()
                GoPackage(
                    dir = inside,
                    importPath = node.path("ImportPath").asString().ifBlank { null },
                    main = node.path("Name").asString() == "main",
                    tests = (node.strings("TestGoFiles") + node.strings("XTestGoFiles")).isNotEmpty(),
                    file = sample?.let {
                        ProjectFiles.join(if (inside.isEmpty()) dir else ProjectFiles.join(dir, inside), it)
                    },
                )
            }.sortedWith(compareBy<GoPackage> { it.dir.count { c -> c == '/' } }.thenBy { it.dir })
    }

    /**
     * A missing or non-array field yields an empty list.
     */
    private fun JsonNode.strings(name: String): List<String> {
        val value = path(name)
        return if (value.isArray) value.values().map { it.asString() } else emptyList()
    }

    /**
     * Each embedded quote becomes '\'' so it survives. For example, /opt/my go/go becomes '/opt/my
     * go/go'.
     */
    private fun quote(word: String): String =
        if (PLAIN.matches(word)) word else "'${word.replace("'", "'\\''")}'"

    private companion object {
        /**
         * Words made only of these characters need no quoting in sh.
         */
        val PLAIN = Regex("[A-Za-z0-9_./:=@+,%-]+")
    }
}
