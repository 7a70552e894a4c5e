/*
 * Builds an `xcodebuild -list -json` run for a project's container and turns its JSON output into
 * scheme nodes. `command` asks the reader for the container arguments, and a null container means
 * no sync command is offered. `read` parses the output into scheme and configuration names and
 * hands both to the reader with the "sync" tag. Any parse failure yields an empty list instead of
 * an error.
 */
package com.altatix.compiler.structure.panel

import com.altatix.client.Json
import com.altatix.client.request.RunConfigurationRequest
import com.altatix.client.response.BuildPanelNodeResponse
import com.altatix.projectmodel.ProjectFiles

/**
 * The Xcode panel's structure source: runs `xcodebuild -list -json` and reads
 * the listed schemes and configurations through [XcodePanelReader].
 */
class XcodeListSync(
    private val reader: XcodePanelReader = XcodePanelReader(),
) : BuildPanelSync {

    override val kinds: Set<String> = setOf("xcode")

    override fun command(project: PanelProject, files: ProjectFiles): RunConfigurationRequest? {
        val container = reader.container(project, files) ?: return null
        return PanelNodes.run(
            "Sync ${project.name}",
            project.dir,
            listOf("xcodebuild", "-list", "-json") + container,
            "xcode",
        )
    }

    override fun manifests(project: PanelProject, files: ProjectFiles): List<String> =
        reader.inputs(project, files) + reader.shared(project, files, true)

    override fun read(
        project: PanelProject,
        files: ProjectFiles,
        output: String,
    ): List<BuildPanelNodeResponse> {
        // `parse` returns null when there is no brace, the JSON is malformed, or neither top-level
        // key is present, so `read` returns nothing.
        val (schemes, configurations) = parse(output) ?: return emptyList()
        // `listOfNotNull` drops a null from the reader, so at most one node comes back.
        return listOfNotNull(reader.schemes(project, files, schemes, configurations, "sync"))
    }

    internal fun parse(output: String): Pair<List<String>, List<String>>? {
        // The JSON starts at the first brace; anything before it is tool chatter.
        val from = output.indexOf('{')
        if (from < 0) return null
        val root = runCatching { Json.mapper.readTree(output.substring(from)) }.getOrNull()
            ?: return null
        // When both keys are present, "project" wins over "workspace".
        val listed = root.get("project") ?: root.get("workspace") ?: return null
        fun names(key: String): List<String> {
            val node = listed.path(key)
            // A missing or non-array key gives an empty list. For example,
            // `{"project":{"schemes":["App"]}}` parses to (["App"], []).
            return if (node.isArray) node.values().map { it.asString() } else emptyList()
        }
        return names("schemes") to names("configurations")
    }
}
