/*
 * Suggests runs for a Tuist project by matching regexes in the `Project.swift` text, without
 * evaluating the Swift. A setup run of `tuist generate --no-open` always comes first. It is
 * followed by one `tuist run <target>` for each target declaring an app product, each started in
 * the manifest's folder.
 */
package com.altatix.runner.toolchain

import com.altatix.client.request.RunConfigurationRequest
import com.altatix.client.request.RunLaunch
import com.altatix.projectmodel.ProjectFiles

/** Tuist projects (`Project.swift`): `tuist generate` first, then `tuist run` for each app target. */
class TuistToolchain : RunToolchain {
    override val id = "tuist"

    override fun suggest(manifest: String, files: ProjectFiles): List<RunSuggestion> {
        val text = files.read(manifest) ?: return emptyList()
        val dir = ProjectFiles.parent(manifest)
        // The name comes from `Project(name: "…")`, else from the folder name, else "App" when the
        // manifest sits at the root.
        val project = PROJECT.find(text)?.groupValues?.get(1) ?: dir.substringAfterLast('/').ifEmpty { "App" }
        fun run(name: String, args: List<String>) =
            RunConfigurationRequest(name, RunLaunch(executable = "tuist", args = args), ProjectFiles.cwd(dir), toolchain = id)
        val generate = RunSuggestion(run("$project: Generate project", listOf("generate", "--no-open")), setup = "tuist generate")
        // Each `.target(name: …)` up to the next one; an app product in it makes it runnable.
        val starts = TARGET.findAll(text).toList()
        val apps = starts.mapIndexedNotNull { index, found ->
            val body = text.substring(found.range.first, starts.getOrNull(index + 1)?.range?.first ?: text.length)
            if (!APP.containsMatchIn(body)) return@mapIndexedNotNull null
            // A target is macOS only when it names a Mac platform and no iOS one, so naming both
            // or neither gives iOS.
            val platform = if (MAC.containsMatchIn(body) && !IOS.containsMatchIn(body)) "macOS" else "iOS"
            val name = found.groupValues[1]
            RunSuggestion(run("$project: $name ($platform)", listOf("run", name)))
        }
        return listOf(generate) + apps
    }

    private companion object {
        val PROJECT = Regex("""Project\s*\(\s*name:\s*"([^"]+)"""")
        val TARGET = Regex("""(?:\.target|Target)\s*\(\s*name:\s*"([^"]+)"""")
        val APP = Regex("""product:\s*\.app\b""")
        val MAC = Regex("""\.macOS\b|\.mac\b""")
        val IOS = Regex("""\.iOS\b|\.iPhone\b|\.iPad\b""")
    }
}
