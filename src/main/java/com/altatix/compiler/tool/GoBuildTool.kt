package com.altatix.compiler.tool

import com.altatix.client.request.RunLaunch
import com.altatix.compiler.BuildCheck
import com.altatix.compiler.BuildTool
import com.altatix.compiler.BuildUnit
import com.altatix.compiler.ToolFinder
import com.altatix.compiler.metrics.BuildMeter
import com.altatix.compiler.metrics.GoMeter
import com.altatix.diagnostic.reader.GoReader
import com.altatix.projectmodel.ProjectFiles
import com.altatix.projectmodel.go.GoMod

/** Go — builds and vets the whole module at its root. */
public class GoBuildTool : BuildTool {

    override val id: String = "go"
    override val label: String = "Go"
    override val icon: String = "go"
    override val manifests: Set<String> = setOf("go.mod")
    override val install: String = "brew install go"

    override fun units(manifest: String, project: ProjectFiles): List<BuildUnit> {
        val dir = ProjectFiles.parent(manifest)
        val module = project.read(manifest)?.let { GoMod(it).module }
        // The last segment of the module path names the unit, e.g. "example.com/x/tool" gives
        // "tool"; without a readable module line the directory's last segment is used, and the
        // project name when the manifest sits at the root.
        val name = module?.substringAfterLast('/') ?: dir.substringAfterLast('/').ifEmpty { project.name }
        return listOf(BuildUnit(id, dir, manifest, name))
    }

    override fun check(unit: BuildUnit, project: ProjectFiles, tools: ToolFinder): BuildCheck {
        // Both steps run as one command line through `/bin/sh`.
        val go = quote(tools.find("go")?.toString() ?: "go")
        return BuildCheck(
            launch = RunLaunch(
                "shell",
                executable = "/bin/sh",
                command = "$go build ./... && $go vet ./...",
            ),
            readers = { GoReader() },
        )
    }

    override fun meter(unit: BuildUnit, project: ProjectFiles): BuildMeter =
        GoMeter(project.read(unit.manifest)?.let { GoMeter.modules(it) } ?: emptyList())

    /**
     * Shell-quotes [word] for `/bin/sh`. A word made only of letters, digits and the
     * characters in [SAFE] is returned as it is; anything else, including the empty
     * word, is wrapped in single quotes.
     */
    private fun quote(word: String): String =
        if (word.isNotEmpty() && word.all { it.isLetterOrDigit() || it in SAFE }) {
            word
        } else {
            "'${word.replace("'", "'\\''")}'"
        }

    private companion object {
        // What may appear unquoted in a filename, and never means anything to sh.
        const val SAFE = "_./:=@+,%-"
    }
}
