package app.review

import tools.jackson.databind.JsonNode

/** A node's value as text: strings as-is, other nodes as their JSON, missing or null as empty. */
fun JsonNode.textOrEmpty(): String =
    if (isMissingNode || isNull) {
        ""
    } else {
        // Non-string nodes are rendered as JSON, so a number 5 becomes "5".
        if (isString) asString() else toString()
    }
