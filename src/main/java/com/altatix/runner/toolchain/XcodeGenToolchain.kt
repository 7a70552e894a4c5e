/*
 * Suggests runs for an XcodeGen spec, parsed as YAML, starting with a setup run of `xcodegen
 * generate`. Each target of type `application` then gets the Xcode actions for the
 * `<name>.xcodeproj` that generation writes beside the spec. An unreadable file, unparsable YAML
 * or a spec without a top-level name gives no runs. The derived-data folder is computed from that
 * bundle's absolute path, so the generated project need not exist yet.
 */
package com.altatix.runner.toolchain

import com.altatix.client.request.RunConfigurationRequest
import com.altatix.client.request.RunLaunch
import com.altatix.projectmodel.ProjectFiles
import tools.jackson.databind.JsonNode
import tools.jackson.dataformat.yaml.YAMLMapper

/** XcodeGen specs (`project.yml`): `xcodegen generate` first, then each application target like an Xcode app. */
class XcodeGenToolchain : RunToolchain {
    override val id = "xcodegen"

    override fun suggest(manifest: String, files: ProjectFiles): List<RunSuggestion> {
        val text = files.read(manifest) ?: return emptyList()
        val spec = runCatching { YAML.readTree(text) }.getOrNull() ?: return emptyList()
        val name = spec.path("name").asString().ifEmpty { null } ?: return emptyList()
        val dir = ProjectFiles.parent(manifest)
        val generate = RunSuggestion(
            RunConfigurationRequest("$name: Generate project", RunLaunch(executable = "xcodegen", args = listOf("generate")), ProjectFiles.cwd(dir), toolchain = id),
            setup = "xcodegen generate",
        )
        val bundle = ProjectFiles.join(dir, "$name.xcodeproj")
        val derived = XcodeDerivedData.of(name, files.root.resolve(bundle).toString())
        val apps = spec.path("targets").properties().filter { (_, target) -> target.type() == "application" }.map { (target, body) ->
            val simulator = !body.path("platform").asString().equals("macOS", ignoreCase = true)
            val actions = XcodeActions.of(name, target, listOf("-project", "$name.xcodeproj"), dir, simulator, derived)
            // The suggestion's definition is the `run` action renamed with target and platform,
            // while `actions` keeps all four under their own names.
            RunSuggestion(actions.getValue("run").copy(name = "$name: $target (${if (simulator) "iOS" else "macOS"})"), actions = actions)
        }
        return listOf(generate) + apps
    }

    private fun JsonNode.type(): String = path("type").asString()

    companion object {
        private val YAML: YAMLMapper = YAMLMapper.builder().build()
        // `projectName` reads only an unindented `name:` line, without YAML; for example `name:
        // "My App" # main` gives My App.
        private val NAME = Regex("""^name:\s*(.*?)\s*(?:#.*)?$""")

        /** The project name a spec declares at its top level (`name: App`), or null. */
        fun projectName(spec: String): String? = spec.lineSequence()
            .firstNotNullOfOrNull { NAME.matchEntire(it)?.groupValues?.get(1) }
            ?.removeSurrounding("\"")?.removeSurrounding("'")
            ?.ifBlank { null }
    }
}
