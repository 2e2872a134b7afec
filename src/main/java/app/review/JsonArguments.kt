/*
 * Extracts single typed values from a tool call's argument object; an absent key and JSON null
 * both give null.
 */
package app.review

import tools.jackson.databind.JsonNode

/** Reads a tool call's JSON arguments leniently: a number may arrive as text, a blank string counts as missing. */
object JsonArguments {
    fun intOrNull(arguments: JsonNode, key: String): Int? {
        val value = arguments.get(key)?.takeUnless(JsonNode::isNull) ?: return null
        // Text is trimmed before parsing, so " 12 " gives 12 while "12a" gives null.
        return if (value.isNumber) value.asInt() else value.asString().trim().toIntOrNull()
    }

    fun stringOrNull(arguments: JsonNode, key: String): String? =
        arguments.get(key)?.takeUnless(JsonNode::isNull)?.asString()?.trim()?.takeIf(String::isNotBlank)
}
