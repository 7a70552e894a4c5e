package com.altatix.client

import tools.jackson.databind.DeserializationFeature
import tools.jackson.databind.json.JsonMapper
import tools.jackson.module.kotlin.KotlinModule

/**
 * The one JSON mapper of the service. The Kotlin module lets stored data classes read back through
 * their constructors. Trailing text after a value is ignored, since tools often print a warning after
 * their JSON.
 */
object Json {
    val mapper: JsonMapper = JsonMapper.builder()
        .addModule(KotlinModule.Builder().build())
        .disable(DeserializationFeature.FAIL_ON_TRAILING_TOKENS)
        .build()

    fun write(value: Any?): String = mapper.writeValueAsString(value)
}
