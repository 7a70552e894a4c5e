package com.altatix.compiler.structure.dependency

import tools.jackson.databind.JsonNode

/** The text of a scalar node; null for a missing, null or container node. */
internal fun JsonNode?.text(): String? = this?.takeIf { it.isValueNode && !it.isNull }?.asString()
