package com.altatix.compiler.metrics

import tools.jackson.databind.JsonNode

/** Typed field reads for arbitrary JSON, where a wrong type is treated as absent. */
object JsonFields {
    /**
     * An empty string reads as null too.
     */
    fun JsonNode.text(field: String): String? = get(field)?.takeIf { it.isString }?.asString()?.ifEmpty { null }

    /**
     * A fractional number reads as null instead of being truncated.
     */
    fun JsonNode.long(field: String): Long? = get(field)?.takeIf { it.isIntegralNumber }?.longValue()

    fun JsonNode.double(field: String): Double? = get(field)?.takeIf { it.isNumber }?.doubleValue()

    fun JsonNode.bool(field: String): Boolean? = get(field)?.takeIf { it.isBoolean }?.booleanValue()
}
