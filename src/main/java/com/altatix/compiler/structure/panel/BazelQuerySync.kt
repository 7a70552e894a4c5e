package com.altatix.compiler.structure.panel

import com.altatix.client.request.RunConfigurationRequest
import com.altatix.client.request.RunLaunch
import com.altatix.client.response.BuildPanelNodeResponse
import com.altatix.compiler.bazel.BazelTarget
import com.altatix.compiler.structure.dependency.DependencyGraph
import com.altatix.projectmodel.ProjectFiles
import java.nio.file.Path

class BazelQuerySync(
    private val reader: BazelPanelReader = BazelPanelReader()
) : BuildPanelSync {

    override val kinds: Set<String> = setOf("bazel")

    override fun command(project: PanelProject, files: ProjectFiles) = RunConfigurationRequest(
        name = "Sync ${project.name}",
        launch = RunLaunch(executable = "bazel", args = ARGS),
        cwd = project.dir.ifEmpty { "." },
        toolchain = "bazel"
    )

    /** Only the build definitions — the targets are derived from the query output, not a manifest. */
    override fun manifests(project: PanelProject, files: ProjectFiles): List<String> {
        val roots = ROOT_FILES.map { ProjectFiles.join(project.dir, it) }.filter(files::exists)
        val build = reader.buildFiles(project, files)
        val bzl = files.under(project.dir).filter {
            // .bzl files under a top-level bazel-* directory are skipped, and MAX_BZL applies
            // after this filter.
            it.endsWith(".bzl") && !it.split('/').first().startsWith("bazel-")
        }.take(MAX_BZL).map { ProjectFiles.join(project.dir, it) }
        return roots + build + bzl
    }

    override fun read(project: PanelProject, files: ProjectFiles, output: String): List<BuildPanelNodeResponse> {
        val targets = parse(output, files.root) ?: return emptyList()
        return reader.tree(project, targets, source = "sync")
    }

    /** Parse `bazel query --output=location` lines into known targets; null when none are found. */
    internal fun parse(output: String, root: Path): List<BazelTarget>? {
        // Normalize the root too so a `..` or a relative root can't leave it unrelated to the query's paths.
        val top = root.toAbsolutePath().normalize()
        // Lines that don't match, such as warnings, are dropped, and a repeated label keeps its
        // first occurrence.
        val targets = output.lineSequence().mapNotNull { line ->
            val m = LOCATION.matchEntire(line.trim()) ?: return@mapNotNull null
            val path = m.groupValues[1]
            val row = m.groupValues[2]
            val kind = m.groupValues[3]
            // "@@" is stripped before "@" so that "@@//pkg:x" and "@//pkg:x" both become
            // "//pkg:x".
            val label = m.groupValues[4].removePrefix("@@").removePrefix("@")
            if (!label.startsWith("//")) return@mapNotNull null // another external repo — not ours
            val pkg = label.removePrefix("//").substringBefore(':')
            // A label without a colon takes the last package segment as its name: "//foo/bar"
            // gives "bar".
            val name = label.substringAfter(':', pkg.substringAfterLast('/'))
            // A target outside the synced directory gets no file or line.
            val file = runCatching { Path.of(path).toAbsolutePath().normalize() }.getOrNull()
                ?.takeIf { it.startsWith(top) }?.let { top.relativize(it).toString().replace('\\', '/') }
            BazelTarget(
                pkg = pkg,
                name = name,
                kind = kind,
                file = file,
                line = row.toIntOrNull().takeIf { file != null }
            )
        }.distinctBy { it.label }.toList()
        if (targets.isEmpty()) return null
        // Shallow packages come first. Depth is the slash count plus one, so "" is 0, "a" is 1 and
        // "a/b" is 2. Ties sort by name, and the stable sort keeps query order within a package.
        return targets.sortedWith(compareBy({ it.pkg.count { c -> c == '/' } + if (it.pkg.isEmpty()) 0 else 1 }, { it.pkg }))
    }

    private companion object {
        /**
         * --keep_going lets the query still print targets when some packages fail; kind(rule, ...)
         * yields the " rule " tail LOCATION expects.
         */
        val ARGS = listOf("query", "--keep_going", "--output=location", "kind(rule, //...)")
        val ROOT_FILES = listOf("MODULE.bazel", "WORKSPACE.bazel", "WORKSPACE", "REPO.bazel", ".bazelversion", ".bazelrc")

        /** Cap on the `.bzl` files counted as manifests. */
        const val MAX_BZL = 500

        // e.g. `/ws/pkg/BUILD.bazel:12:8: java_library rule //pkg:name` — anchored to a `... rule <label>` tail.
        val LOCATION = Regex("""^(.+):(\d+):\d+: (\S+) rule (\S+)$""")
    }
}
