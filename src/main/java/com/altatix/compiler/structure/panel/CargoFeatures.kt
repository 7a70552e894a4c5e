/*
 * Turns the text of a Cargo manifest into panel rows: one per declared feature, and one per build
 * profile. Both functions parse the TOML with the shared mapper and treat unparseable text as
 * declaring nothing. Each row's source line is found with TomlLines.lineOf under the matching
 * table name. Feature rows put `default` first, and profile rows put the two built-ins ahead of
 * the custom ones.
 */
package com.altatix.compiler.structure.panel

import com.altatix.client.response.BuildPanelNodeResponse
import com.altatix.projectmodel.TomlLines
import tools.jackson.databind.JsonNode
import tools.jackson.dataformat.toml.TomlMapper

/**
 * The feature flags a crate declares in `[features]`, and the build profiles a
 * manifest defines. The `default` feature sorts first.
 */
internal object CargoFeatures {
    /** Profiles cargo provides without them being written into `Cargo.toml`. */
    private val BUILT_IN = listOf("dev" to "built in, unoptimized", "release" to "built in, optimized")

    private val TOML = TomlMapper.builder().build()

    /** The feature table of one crate manifest, one row per declared feature. */
    fun features(
        crate: CargoCrate,
        text: String,
    ): List<BuildPanelNodeResponse> {
        // A parse failure returns an empty list instead of throwing, and so does a missing
        // `features` key or one that is not an object.
        val root = runCatching { TOML.readTree(text) }.getOrNull() ?: return emptyList()
        val table = root["features"]?.takeIf { it.isObject } ?: return emptyList()
        val lines = text.lines()
        // The names listed under `default` decide which rows get the "on by default" note.
        val defaults = table["default"]?.values()?.mapNotNull { it.asString() }.orEmpty().toSet()
        // The boolean sort key is false only for `default`, which therefore moves first, and the
        // stable sort keeps every other feature in its declared order.
        return table.properties().map { (name, value) ->
            val enables = value.values().mapNotNull { it.asString() }
            // Feature `tls`, listed in default and enabling `dep:rustls`, gets "on by default ·
            // dep:rustls"; with neither part the detail becomes null.
            val desc = listOfNotNull(
                "on by default".takeIf { name in defaults },
                enables.joinToString(", ").ifEmpty { null },
            ).joinToString(" · ")
            BuildPanelNodeResponse(
                id = "feature:${crate.name}:$name",
                label = name,
                kind = "feature",
                detail = desc.ifEmpty { null },
                file = crate.manifest,
                line = TomlLines.lineOf(lines, listOf("features"), name),
            )
        }.sortedBy { it.label != "default" } // the default feature reads first
    }

    /** The built-in profiles followed by the custom profiles a manifest declares. */
    fun profiles(
        manifest: String,
        text: String?,
    ): List<BuildPanelNodeResponse> {
        // Null or unparseable text leaves root null, so only the built-in rows come back.
        val root = text?.let { runCatching { TOML.readTree(it) }.getOrNull() }
        val table = root?.get("profile")
        val lines = text?.lines().orEmpty()
        // dev and release are dropped here because they are emitted below, and test and bench are
        // never listed.
        val declared = table?.properties()?.filter { it.key !in BUILT_IN.map { b -> b.first } && it.key != "test" && it.key != "bench" }
            .orEmpty()
        val custom = declared.map { (name, value) ->
            val inherits = value["inherits"]?.asString()
            BuildPanelNodeResponse(
                id = "profile:$name",
                label = name,
                kind = "profile",
                detail = inherits?.let { "inherits $it" },
                file = manifest,
                line = TomlLines.lineOf(lines, listOf("profile"), name),
            )
        }
        val builtIn = BUILT_IN.map { (name, description) ->
            BuildPanelNodeResponse(
                id = "profile:$name",
                label = name,
                kind = "profile",
                detail = description,
                file = manifest,
                line = table?.get(name)?.let { TomlLines.lineOf(lines, listOf("profile"), name) },
            )
        }
        return builtIn + custom
    }

    /**
     * Two, matching the dev and release entries in BUILT_IN.
     */
    val BUILT_IN_COUNT: Int = BUILT_IN.size
}
