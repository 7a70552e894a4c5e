/*
 * Builds a Bazel project's panel by scanning BUILD file text rather than running Bazel. read asks
 * BazelWorkspaces for each package's BUILD file and pulls targets out of its top-level rule calls.
 * It returns fixed build and test tasks over //..., the targets and tests sections from tree, and
 * the runners whose first element is bazel or bazelisk. tree stamps its source argument on every
 * node it builds.
 */
package com.altatix.compiler.structure.panel

import com.altatix.client.response.BuildPanelNodeResponse
import com.altatix.client.response.RunConfigurationResponse
import com.altatix.compiler.bazel.BazelTarget
import com.altatix.compiler.bazel.BazelWorkspaces
import com.altatix.projectmodel.ProjectFiles

/**
 * The Bazel build panel read from the BUILD files alone: each top-level rule call with a
 * `name` is a target, built, run or tested by its kind.
 */
class BazelPanelReader : BuildPanelReader {
    override val kinds = setOf(TOOLCHAIN)

    override fun inputs(project: PanelProject, files: ProjectFiles): List<String> =
        listOf(project.manifest) + buildFiles(project, files)

    override fun read(
        project: PanelProject,
        files: ProjectFiles,
        runners: List<RunConfigurationResponse>,
    ): List<BuildPanelNodeResponse> {
        // A BUILD file for which read returns null adds no targets.
        val targets = BazelWorkspaces.packages(files.under(project.dir)).flatMap { (pkg, build) ->
            val path = ProjectFiles.join(project.dir, build)
            files.read(path)?.let { rules(pkg, path, it) }.orEmpty()
        }
        return listOfNotNull(
            PanelNodes.section(
                "tasks",
                "Tasks",
                listOf("build", "test").map { verb ->
                    BuildPanelNodeResponse(
                        id = "bazel:$verb",
                        label = "$verb //...",
                        kind = "task",
                        run = PanelNodes.run("${project.name}: bazel $verb //...", project.dir, listOf(TOOLCHAIN, verb, "//..."), TOOLCHAIN),
                    )
                },
            ),
        ) + tree(project, targets, "files") +
            listOfNotNull(PanelNodes.runners(project.dir, runners) { it.firstOrNull() in setOf("bazel", "bazelisk") })
    }

    /** Root-relative paths of one BUILD file per package of the workspace. */
    fun buildFiles(project: PanelProject, files: ProjectFiles): List<String> =
        BazelWorkspaces.packages(files.under(project.dir)).map { ProjectFiles.join(project.dir, it.second) }

    /** The targets section, grouped by package ("//" for the root one), and the tests section. */
    fun tree(project: PanelProject, targets: List<BazelTarget>, source: String): List<BuildPanelNodeResponse> {
        fun node(target: BazelTarget) = BuildPanelNodeResponse(
            id = "target:${target.label}",
            label = target.name,
            kind = "target",
            detail = target.kind,
            run = PanelNodes.run("${project.name}: ${target.verb} ${target.label}", project.dir, listOf(TOOLCHAIN, target.verb, target.label), TOOLCHAIN),
            file = target.file,
            line = target.line,
            source = source,
        )
        // Tests are left out here and listed flat under Tests; groupBy keeps packages in
        // first-seen order, and the root package "" shows as "//".
        val packages = targets.filterNot { it.test }.groupBy { it.pkg }.map { (pkg, inside) ->
            BuildPanelNodeResponse(
                id = "package:$pkg",
                label = "//$pkg",
                kind = "group",
                detail = "${inside.size} target${if (inside.size == 1) "" else "s"}",
                file = inside.firstNotNullOfOrNull { it.file },
                source = source,
                children = inside.map(::node),
            )
        }
        return listOfNotNull(
            PanelNodes.section("targets", "Targets", packages, source = source),
            PanelNodes.section("tests", "Tests", targets.filter { it.test }.map(::node), source = source),
        )
    }

    /** Top-level `kind(… name = "x" …)` calls of one BUILD file, with the line each starts on. */
    private fun rules(pkg: String, path: String, text: String): List<BazelTarget> =
        CALL.findAll(text).mapNotNull { call ->
            val kind = call.groupValues[1]
            // load, package and the other listed non-rule calls are skipped, as are calls with no
            // name argument.
            if (kind in NOT_RULES) return@mapNotNull null
            // call.range.last is the '(' itself, so the body starts just past it.
            val body = body(text, call.range.last + 1)
            // The first name = "..." anywhere in the body wins, nested calls included.
            val name = NAME.find(body)?.groupValues?.get(1) ?: return@mapNotNull null
            // The line is one plus the count of newlines before the call's first character.
            BazelTarget(pkg, name, kind, path, text.substring(0, call.range.first).count { it == '\n' } + 1)
        }.toList()

    /** The call's argument text from [start] (just past its '(') to the matching ')'. */
    private fun body(text: String, start: Int): String {
        // One depth counts all three bracket kinds, starting at 1 for the opening '('.
        var depth = 1
        var quote: Char? = null
        var at = start
        while (at < text.length) {
            val c = text[at]
            when {
                // This branch must come first: inside a quote, a backslash skips the next
                // character and only the same quote char closes it, so brackets and '#' there are
                // ignored.
                quote != null -> if (c == '\\') at++ else if (c == quote) quote = null
                c == '"' || c == '\'' -> quote = c
                // A comment jumps to its newline, which at++ then passes; with no newline the scan
                // ends.
                c == '#' -> at = text.indexOf('\n', at).let { if (it < 0) text.length else it }
                c == '(' || c == '[' || c == '{' -> depth++
                c == ')' || c == ']' || c == '}' -> if (--depth == 0) return text.substring(start, at)
            }
            at++
        }
        // An unbalanced call yields the rest of the text.
        return text.substring(start)
    }

    private companion object {
        const val TOOLCHAIN = "bazel"
        /**
         * (?m) makes ^ match at each line start, so only calls at column 0 count; dotted names
         * such as native.x match too.
         */
        val CALL = Regex("""(?m)^([A-Za-z_][\w.]*)\s*\(""")
        val NAME = Regex("""\bname\s*=\s*["']([^"']+)["']""")
        val NOT_RULES = setOf("load", "package", "licenses", "exports_files", "workspace", "module", "bazel_dep")
    }
}
