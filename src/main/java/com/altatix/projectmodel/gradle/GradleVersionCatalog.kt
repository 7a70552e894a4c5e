package com.altatix.projectmodel.gradle

import tools.jackson.databind.JsonNode
import tools.jackson.dataformat.toml.TomlMapper

/** Reads a version catalog (`gradle/libs.versions.toml`). Null or unreadable text reads as empty. */
object GradleVersionCatalog {
    private val TOML: TomlMapper = TomlMapper.builder().build()

    /** Plugin alias accessors as scripts write them after `libs.plugins.` ("kotlin.jvm") to plugin ids. */
    fun plugins(text: String?): Map<String, String> {
        val document = read(text) ?: return emptyMap()
        val plugins = LinkedHashMap<String, String>()
        for ((alias, value) in document.path("plugins").properties()) {
            val id = if (value.isString) value.asString().substringBefore(':') else value.path("id").asString()
            if (id.isNotEmpty()) plugins[accessor(alias)] = id
        }
        return plugins
    }

    /** The `[libraries]` entries, in file order, with version references resolved. */
    fun librariesOrEmpty(text: String?): List<CatalogLibrary> {
        val document = read(text) ?: return emptyList()
        val versions = document.path("versions")
        return document.path("libraries").properties().map { (alias, value) ->
            if (value.isString) {
                // "group:name:version", the version optional.
                val parts = value.asString().split(':')
                CatalogLibrary(alias, parts.take(2).joinToString(":").takeIf { parts.size >= 2 }, parts.getOrNull(2))
            } else {
                val module = value.path("module").asString().ifEmpty { null }
                    ?: value.path("group").asString().takeIf { it.isNotEmpty() }?.let { group ->
                        value.path("name").asString().takeIf { it.isNotEmpty() }?.let { "$group:$it" }
                    }
                val version = value.path("version")
                val written = when {
                    version.isMissingNode || version.isNull -> null
                    version.has("ref") -> version(versions.path(version.path("ref").asString()))
                    else -> version(version)
                }
                CatalogLibrary(alias, module, written)
            }
        }.toList()
    }

    /** The libraries keyed by their lowercased accessor ("androidx-core_ktx" gives "androidx.core.ktx"). */
    fun byAccessor(libraries: List<CatalogLibrary>): Map<String, CatalogLibrary> =
        libraries.associateBy { accessor(it.alias).lowercase() }

    private fun accessor(alias: String) = alias.replace('-', '.').replace('_', '.')

    /** A plain version, or the one a rich version (`require`, `strictly`, `prefer`) asks for. */
    private fun version(node: JsonNode): String? = when {
        node.isString -> node.asString()
        node.isObject -> listOf("require", "strictly", "prefer").firstNotNullOfOrNull { key ->
            node.path(key).takeIf { it.isString }?.asString()
        }
        else -> null
    }

    private fun read(text: String?): JsonNode? =
        text?.let { runCatching { TOML.readTree(it) }.getOrNull() }
}
