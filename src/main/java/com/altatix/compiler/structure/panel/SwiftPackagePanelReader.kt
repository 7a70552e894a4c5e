/*
 * Builds the build-panel tree for a Swift package by reading the manifest text, parsing its
 * products and targets, and grouping them into labeled sections in a fixed order. Each target node
 * gets a run definition, preferring a toolchain suggestion matched by target name, else a swift
 * command derived from its kind. The result is a "Targets" section plus a section of the given run
 * configurations whose command starts with "swift".
 */
package com.altatix.compiler.structure.panel

import com.altatix.client.response.BuildPanelNodeResponse
import com.altatix.client.response.RunConfigurationResponse
import com.altatix.projectmodel.ProjectFiles
import com.altatix.projectmodel.swift.SwiftPackageManifest
import com.altatix.runner.toolchain.SwiftPackageToolchain

/** Panel section listing the products and targets of a Swift package project. */
class SwiftPackagePanelReader(
    private val toolchain: SwiftPackageToolchain = SwiftPackageToolchain(),
) : BuildPanelReader {
    override val kinds: Set<String> = setOf("swift")

    override fun read(
        project: PanelProject,
        files: ProjectFiles,
        runners: List<RunConfigurationResponse>,
    ): List<BuildPanelNodeResponse> {
        // A missing manifest is read as empty text instead of failing.
        val text = files.read(project.manifest) ?: ""
        // Any toolchain failure or null result yields no suggestions, so every node falls back to
        // swiftCommand.
        val suggestions = runCatching { toolchain.suggest(project.manifest, files) }
            .getOrNull()
            .orEmpty()
        // Suggested run names are "<project>: <target>"; key them by the target part.
        val suggestionByName = suggestions.associateBy { it.definition.name.substringAfter(": ") }
        val parsed = SwiftPackageManifest.read(text)

        // Only executable and library products are kept, and their kind gets a "product:" prefix
        // so they never share a group with target kinds.
        val declared = parsed.products
            .filter { it.kind in PRODUCTS }
            .map { Declared(kind = "product:${it.kind}", name = it.name, line = it.line) } +
            parsed.targets.map { Declared(kind = it.kind, name = it.name, line = it.line) }
        val grouped = declared.groupBy { it.kind }
        // Sections follow ORDER rather than manifest order, and any kind missing from ORDER gets
        // no section.
        val sections = ORDER.filter(grouped::containsKey).map { kind ->
            val label = LABELS.getValue(kind)
            // distinctBy keeps the first declaration of a repeated name, so node ids stay unique
            // within a kind.
            val targets = grouped.getValue(kind).distinctBy { it.name }.map { target ->
                val command = swiftCommand(kind, target.name)
                BuildPanelNodeResponse(
                    id = "target:$kind:${target.name}",
                    label = target.name,
                    kind = "target",
                    detail = label,
                    run = suggestionByName[target.name]?.definition?.copy(toolchain = toolchain.id)
                        ?: command?.let {
                            // For executable products and executable targets swiftCommand returns
                            // null, so without a matching suggestion the node has no run.
                            PanelNodes.run("${project.name}: ${target.name}", project.dir, it, toolchain.id)
                        },
                    file = project.manifest,
                    line = target.line,
                )
            }
            BuildPanelNodeResponse(
                id = "targets/$kind",
                label = label,
                kind = "group",
                children = targets,
            )
        }
        // listOfNotNull drops whichever of the two sections comes back null.
        return listOfNotNull(
            PanelNodes.section("targets", "Targets", sections),
            PanelNodes.runners(project.dir, runners) { it.firstOrNull() == "swift" },
        )
    }

    /**
     * For example, testTarget "CoreTests" becomes "swift test --filter CoreTests", while a "macro"
     * falls to the else branch and builds with "--target".
     */
    private fun swiftCommand(kind: String, name: String): List<String>? = when (kind) {
        "product:library" -> listOf("swift", "build", "--product", name)
        "product:executable" -> null
        "executableTarget" -> null
        "testTarget" -> listOf("swift", "test", "--filter", name)
        else -> listOf("swift", "build", "--target", name)
    }

    private data class Declared(val kind: String, val name: String, val line: Int)

    private companion object {
        val PRODUCTS = setOf("executable", "library")
        val ORDER = listOf(
            "product:executable",
            "product:library",
            "executableTarget",
            "target",
            "testTarget",
            "macro",
            "plugin",
            "systemLibrary",
            "binaryTarget",
        )
        /**
         * Every ORDER entry needs a key here, since getValue throws for a missing one.
         */
        val LABELS = mapOf(
            "product:executable" to "executable products",
            "product:library" to "library products",
            "executableTarget" to "executable targets",
            "target" to "targets",
            "testTarget" to "test targets",
            "macro" to "macros",
            "plugin" to "plugins",
            "systemLibrary" to "system libraries",
            "binaryTarget" to "binary targets",
        )
    }
}
