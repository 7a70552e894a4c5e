package com.altatix.compiler.structure.panel

import com.altatix.client.response.BuildPanelNodeResponse
import com.altatix.client.response.DependencyNodeResponse
import com.altatix.compiler.structure.dependency.CargoLockGraph
import com.altatix.projectmodel.TomlLines
import tools.jackson.databind.JsonNode
import tools.jackson.dataformat.toml.TomlMapper

/**
 * Parsing of cargo dependency tables — every `[dependencies]`,
 * `[dev-dependencies]`, `[build-dependencies]`, and target-specific
 * `[target.'…'.dependencies]` section — into panel nodes (the Build Panel) and
 * into per-dependency records.
 */
object CargoDependencies {

    /** The dependency tables a manifest may declare. */
    private val KINDS = listOf("dependencies", "dev-dependencies", "build-dependencies")

    private val TOML = TomlMapper.builder().build()

    /**
     * Dependency-section groups for one manifest — a group per non-empty table
     * (kind plus, for target-specific tables, the whole target expression).
     */
    fun groups(manifest: String, text: String): List<BuildPanelNodeResponse> {
        // Unparseable TOML yields no groups rather than an error.
        val root = runCatching { TOML.readTree(text) }.getOrNull() ?: return emptyList()

        // [dependencies] / [dev-dependencies] / [build-dependencies].
        val tables = KINDS.mapNotNull { kind -> root.get(kind)?.let { listOf(kind) to it } } +
            // [target.'…'.dependencies] / [target.'…'.dev-dependencies], …
            root.path("target").properties().flatMap { (expression, section) ->
                KINDS.mapNotNull { kind -> section.get(kind)?.let { listOf("target", expression, kind) to it } }
            }

        val lines = text.lines()
        return tables.mapNotNull { (path, table) ->
            val name = if (path[0] == "target") "${path[2]} (${path[1]})" else path[0]
            val deps = table.properties().map { (dep, spec) ->
                val local = spec.get("path") != null
                BuildPanelNodeResponse(
                    id = "dependency:$manifest:${path.joinToString(".")}:$dep",
                    label = dep,
                    kind = "dependency",
                    detail = source(spec),
                    file = manifest,
                    line = TomlLines.lineOf(lines, path, dep),
                    dependency = DependencyNodeResponse(
                        coordinate = spec.get("package")?.asString() ?: dep,
                        kind = if (local) "project" else "library",
                        scope = path.last(),
                        version = if (spec.isString) spec.asString() else spec.get("version")?.asString(),
                    ),
                )
            }
            // A table with no entries produces no group.
            if (deps.isEmpty()) {
                null
            } else {
                BuildPanelNodeResponse(
                    id = "dependencies:$manifest:${path.joinToString(".")}",
                    label = name,
                    kind = "group",
                    detail = deps.size.toString(),
                    file = manifest,
                    children = deps,
                )
            }
        }
    }

    /** A dependency's requested range + dev/build scope by resolved name, with its line by alias. */
    fun asked(text: String, workspace: String?): Map<String, Pair<CargoLockGraph.Asked, Int?>> {
        // Unparseable member TOML yields an empty map; an unparseable workspace text only disables
        // inheritance.
        val manifest = runCatching { TOML.readTree(text) }.getOrNull() ?: return emptyMap()
        val shared = workspace?.let { ws ->
            runCatching { TOML.readTree(ws) }.getOrNull()?.path("workspace")?.path("dependencies")
        }
        val tables = KINDS.mapNotNull { kind -> manifest.get(kind)?.let { listOf(kind) to it } } +
            // [target.'…'.dependencies] / [target.'…'.dev-dependencies], …
            manifest.path("target").properties().flatMap { (expression, section) ->
                KINDS.mapNotNull { kind -> section.get(kind)?.let { listOf("target", expression, kind) to it } }
            }
        val lines = text.lines()
        val out = mutableMapOf<String, Pair<CargoLockGraph.Asked, Int?>>()
        for ((path, table) in tables) {
            val scope = when (path.last()) {
                "dev-dependencies" -> "dev"
                "build-dependencies" -> "build"
                else -> null
            }
            for ((alias, local) in table.properties()) {
                val viaWorkspace = local.get("workspace")?.asBoolean() == true
                // With `workspace = true` the spec comes from [workspace.dependencies] under the
                // same alias, falling back to the local entry when that table or key is missing.
                val spec = if (viaWorkspace) shared?.get(alias) ?: local else local
                // The `package` key names the real crate when the dependency is aliased;
                // otherwise the key itself is the crate name.
                val name = spec.get("package")?.asString()
                    ?: local.get("package")?.asString()
                    ?: alias
                // A bare string is the version shorthand, so `serde = "1.0"` gives "1.0"; path or
                // git entries without `version` give null.
                val requested = if (spec.isString) spec.asString() else spec.get("version")?.asString()
                // First table wins: plain tables are read before target tables, and [dependencies]
                // before dev and build, so a crate listed in several keeps the first scope and
                // line.
                out.putIfAbsent(name, CargoLockGraph.Asked(scope, requested) to TomlLines.lineOf(lines, path, alias))
            }
        }
        return out
    }

    /**
     * Human-readable source of a dependency: the version for a registry dep,
     * otherwise `workspace`, `path <dir>`, or `git <url>`.
     */
    private fun source(spec: JsonNode): String? = when {
        spec.isString -> spec.asString()
        // `workspace` is checked before `path` and `git`, so an inherited entry always shows
        // "workspace".
        spec.get("workspace")?.asBoolean() == true -> "workspace"
        spec.get("path") != null -> "path " + spec.get("path").asString()
        spec.get("git") != null -> {
            val repo = spec.get("git").asString().removePrefix("https://").removeSuffix(".git")
            val ref = listOf("branch", "tag", "rev").firstNotNullOfOrNull { k ->
                spec.get(k)?.asString()?.let { " $k $it" }
            } ?: ""
            "git $repo$ref"
        }
        else -> spec.get("version")?.asString()
    }
}
