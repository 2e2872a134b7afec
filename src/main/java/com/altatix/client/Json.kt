/*
 * Builds one Jackson mapper with the Kotlin module registered, plus a helper that writes any
 * value, null included, as a JSON string.
 */
package com.altatix.client

import tools.jackson.databind.json.JsonMapper
import tools.jackson.module.kotlin.kotlinModule

/** The one JSON mapper (Jackson 3 with the Kotlin module) that the stores, caches and parsers share. */
object Json {
    val mapper: JsonMapper = JsonMapper.builder()
        .addModule(kotlinModule())
        .build()

    fun write(value: Any?): String = mapper.writeValueAsString(value)
}
