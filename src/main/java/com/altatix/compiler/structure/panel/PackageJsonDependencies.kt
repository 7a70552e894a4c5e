package com.altatix.compiler.structure.panel

import com.altatix.client.Json
import com.altatix.client.response.BuildPanelNodeResponse
import com.altatix.client.response.DependencyNodeResponse
import tools.jackson.core.JsonToken

/**
 * One declared dependency, with the manifest line of its key.
 *
 * @property table The dependency table it is declared in, e.g. `dependencies` or `devDependencies`.
 * @property name The dependency name, as written.
 * @property range The version range, scope, or local spec exactly as written.
 * @property line The 1-based line of the entry's key in the manifest.
 */
internal object PackageJsonDependencies {
    data class Declared(
        val table: String,
        val name: String,
        val range: String,
        val line: Int,
    )

    /** The dependency tables, mapped to the category a dependency node from that table carries. */
    val KINDS: LinkedHashMap<String, String?> = linkedMapOf(
        "dependencies" to null,
        "devDependencies" to "dev",
        "peerDependencies" to "peer",
        "optionalDependencies" to "optional",
    )

    /**
     * The declared dependencies of a manifest — only the direct depth-2 entries of the four
     * dependency tables. Unparseable text yields an empty list.
     */
    fun read(text: String): List<Declared> = runCatching {
        /**
         * Any parse failure, even after some entries were found, ends in the empty list below;
         * partial results are never returned.
         */
        val found = mutableListOf<Declared>()
        Json.mapper.createParser(text).use { parser ->
            var depth = 0
            var table: String? = null
            var token = parser.nextToken()
            while (token != null) {
                when (token) {
                    JsonToken.START_OBJECT, JsonToken.START_ARRAY -> depth++

                    JsonToken.END_OBJECT, JsonToken.END_ARRAY -> {
                        // Closing a table's object brings depth from 2 to 1, which ends that
                        // table's scope. Closing deeper values inside a declaration leaves the
                        // table set.
                        depth--
                        if (depth <= 1) table = null
                    }

                    // Depth 1 is the root object and depth 2 is a table's object. For `{
                    // "devDependencies": { "a": "^1.0" } }`, key `a` is read at depth 2 and
                    // becomes Declared("devDependencies", "a", "^1.0", 1).
                    JsonToken.PROPERTY_NAME -> {
                        val name = parser.currentName()
                        if (depth == 1) {
                            // A table directly under the root; any other key leaves the scope unset.
                            table = name.takeIf(KINDS::containsKey)
                        } else if (depth == 2 && table != null) {
                            // Read before advancing, because once the value token is taken the
                            // location points at the value instead of the key.
                            val line = parser.currentTokenLocation().lineNr
                            // The value token is consumed here, so the nextToken at the loop's end
                            // never sees it. An opening value must therefore be counted here, or
                            // the closing token would leave depth one too low.
                            when (val value = parser.nextToken()) {
                                // A key repeated within a table is recorded once for each time it
                                // appears.
                                JsonToken.VALUE_STRING -> found += Declared(table, name, parser.string, line)
                                // A declaration carrying an object (`{ "version": "…" }`) is walked
                                // token by token, but only a simple string declaration is recorded.
                                JsonToken.START_OBJECT, JsonToken.START_ARRAY -> depth++
                                else -> {}
                            }
                        }
                    }

                    else -> {}
                }
                token = parser.nextToken()
            }
        }
        found
    }.getOrElse { emptyList() }

    /** The dependency group nodes, one per non-empty table, each holding its declared names. */
    fun groups(manifest: String, declared: List<Declared>): List<BuildPanelNodeResponse> =
        declared
            .groupBy { it.table }
            .toSortedMap(compareBy { KINDS.keys.indexOf(it) })
            .map { (table, tableEntries) ->
                BuildPanelNodeResponse(
                    kind = "group",
                    id = "dependencies:$manifest:$table",
                    label = table,
                    detail = tableEntries.size.toString(),
                    file = manifest,
                    children = tableEntries.map { entry ->
                        // The version exactly as written in the manifest — no silent range-to-exact cleanup.
                        val local = entry.range.startsWith("workspace:") ||
                            entry.range.startsWith("file:") ||
                            entry.range.startsWith("link:")
                        // A `workspace:`, `file:` or `link:` spec makes a "project" node, and
                        // anything else a "library". Plain `dependencies` entries carry a null
                        // category.
                        BuildPanelNodeResponse(
                            kind = "dependency",
                            id = "dependency:$manifest:$table:${entry.name}",
                            label = entry.name,
                            detail = entry.range,
                            file = manifest,
                            line = entry.line,
                            dependency = DependencyNodeResponse(
                                coordinate = entry.name,
                                kind = if (local) "project" else "library",
                                version = entry.range,
                                // Declared in the manifest, not pulled in by another dependency.
                                transitive = false,
                                scope = KINDS[table],
                            ),
                        )
                    },
                )
            }
}
