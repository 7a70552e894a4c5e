package com.altatix.projectmodel

import tools.jackson.core.JsonParser
import tools.jackson.core.JsonToken
import tools.jackson.core.json.JsonReadFeature
import tools.jackson.databind.json.JsonMapper

/** JSON with comments and trailing commas (tsconfig), and where its properties are declared. */
object JsonLines {
    val JSONC: JsonMapper = JsonMapper.builder()
        .enable(JsonReadFeature.ALLOW_JAVA_COMMENTS, JsonReadFeature.ALLOW_TRAILING_COMMA)
        .build()

    /** The line of the property reached by the object keys [path], or null when it is absent or the text breaks before it. */
    fun lineOf(text: String, path: List<String>): Int? {
        if (path.isEmpty()) return null
        return runCatching {
            JSONC.createParser(text).use { parser ->
                if (parser.nextToken() != JsonToken.START_OBJECT) return@use null
                find(parser, path)
            }
        }.getOrNull()
    }

    // The parser stands on the START_OBJECT of the object holding path[0].
    private fun find(parser: JsonParser, path: List<String>): Int? {
        while (true) {
            val token = parser.nextToken() ?: return null
            if (token == JsonToken.END_OBJECT) return null
            if (token != JsonToken.PROPERTY_NAME) return null
            val name = parser.currentName()
            val line = parser.currentTokenLocation().lineNr
            val value = parser.nextToken() ?: return null
            if (name == path[0]) {
                if (path.size == 1) return line
                return if (value == JsonToken.START_OBJECT) find(parser, path.drop(1)) else null
            }
            parser.skipChildren()
        }
    }
}
