// Stands in for the maker's com.altatix.ai module (no registry serves it): reading the JSON out of a
// model's reply.
package com.altatix.ai

import tools.jackson.databind.JsonNode
import tools.jackson.databind.json.JsonMapper

object ModelJson {
    private val mapper = JsonMapper()

    /**
     * The JSON object or array in a model's [text]: from its first `{` or `[` to the bracket that
     * closes it, strings and escapes skipped; when it never closes, up to the last closing bracket
     * of its kind. Null when the text holds no such bracket.
     */
    fun extractJson(text: String): String? {
        val start = text.indexOfFirst { it == '{' || it == '[' }
        if (start < 0) return null
        val open = text[start]
        val close = if (open == '{') '}' else ']'
        var depth = 0
        var inString = false
        var escaped = false
        for (i in start until text.length) {
            val c = text[i]
            when {
                escaped -> escaped = false
                inString && c == '\\' -> escaped = true
                c == '"' -> inString = !inString
                inString -> {}
                c == '{' || c == '[' -> depth++
                c == '}' || c == ']' -> {
                    depth--
                    if (depth == 0) return text.substring(start, i + 1)
                }
            }
        }
        val end = text.lastIndexOf(close)
        return if (end > start) text.substring(start, end + 1) else null
    }

    /** The JSON object or array in a model's reply, read; null when there is none or it does not parse. */
    fun parse(text: String): JsonNode? {
        val json = extractJson(text) ?: return null
        return runCatching { mapper.readTree(json) }.getOrNull()?.takeIf { it.isObject || it.isArray }
    }

    /** The elements of the array under [key] of [node]; none when it is missing or no array. */
    fun items(node: JsonNode, key: String): Iterable<JsonNode> =
        node.get(key)?.takeIf { it.isArray } ?: emptyList()

    /** The text of the value under [key] of [node] (a string, number or boolean); null otherwise. */
    fun text(node: JsonNode, key: String): String? =
        node.get(key)?.takeIf { it.isValueNode && !it.isNull }?.asString()

    /** The texts of the array under [key] of [node]; a single value counts as a list of one. */
    fun stringList(node: JsonNode, key: String): List<String> {
        val value = node.get(key) ?: return emptyList()
        return when {
            value.isArray -> value.filter { it.isValueNode && !it.isNull }.map { it.asString() }
            value.isValueNode && !value.isNull -> listOf(value.asString())
            else -> emptyList()
        }
    }
}
