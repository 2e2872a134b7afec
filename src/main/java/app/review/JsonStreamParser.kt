/*
 * Turns a growing JSON object into top-level key/value callbacks without waiting for the whole
 * text. feed passes each character to consume, a state machine that tracks string, escape and
 * bracket-depth state. It copies everything after the opening brace into one buffer, so values can
 * be cut out by index. Scalars are emitted when a comma or the closing brace ends them, and
 * strings at their closing quote with the quotes kept. Nested objects are emitted when their brace
 * closes, and arrays only through their object elements.
 */
package app.review

/**
 * Streams a JSON object's top-level fields while the text is still growing. Text before the
 * opening brace goes to [onText]. Each top-level value is emitted as soon as it ends; arrays of
 * objects are re-emitted as one raw JSON chunk per completed element.
 */
internal class JsonStreamParser(private val onPair: (String, String) -> Unit, private val onText: (String) -> Unit) {
    /**
     * Holds every character after the root brace and is never trimmed, so the saved start indices
     * stay valid for the parser's lifetime.
     */
    private val buffer = StringBuilder()
    private var root = false
    private var finished = false
    private var depth = 0
    private var inString = false
    private var escaped = false
    private var stringStart = -1
    /**
     * Latest top-level string not taken as a value; a following colon makes it the key.
     */
    private var lastString: String? = null
    private var key: String? = null
    private var awaitingValue = false
    /**
     * Buffer index where the pending top-level value starts, or -1 before its first non-blank
     * character.
     */
    private var valueStart = -1
    private var arrayKey: String? = null
    private var nestedStart = -1

    /** Feeds the next streamed chunk of the underlying JSON text. */
    fun feed(chunk: String) {
        for (c in chunk) consume(c)
    }

    private fun consume(c: Char) {
        // Input after the root object closes is ignored; before the root brace, each character
        // goes to onText one at a time.
        if (finished) return
        if (!root) {
            if (c == '{') {
                root = true
                depth = 1
            } else {
                onText(c.toString())
            }
            return
        }
        val index = buffer.length
        buffer.append(c)
        when {
            inString -> when {
                escaped -> escaped = false
                c == '\\' -> escaped = true
                c == '"' -> {
                    inString = false
                    if (depth == 1) {
                        val raw = buffer.substring(stringStart, index + 1)
                        // A string that began where the pending value began is that value; any
                        // other depth-1 string is kept as a possible key.
                        if (awaitingValue && valueStart == stringStart) {
                            key?.let { onPair(it, raw) }
                            awaitingValue = false
                        } else {
                            lastString = raw
                        }
                    }
                }
            }
            c == '"' -> {
                inString = true
                stringStart = index
                if (depth == 1 && awaitingValue && valueStart < 0) valueStart = index
            }
            c == ',' -> {
                if (depth == 1) {
                    emitValue(index)
                    awaitingValue = false
                }
            }
            c == ':' -> if (depth == 1) {
                key = lastString?.let { unquote(it) }
                awaitingValue = true
                valueStart = -1
            }
            c == '[' -> {
                // An array value is never emitted whole. Its key is kept so each object element
                // can be reported under it, and elements that are not objects produce no callback.
                if (depth == 1 && awaitingValue) {
                    arrayKey = key
                    awaitingValue = false
                }
                depth++
            }
            c == ']' || c == '}' -> {
                depth--
                when {
                    depth == 0 -> {
                        emitValue(index)
                        finished = true
                    }
                    // For {"a":1,"b":[{"x":2}]}, the comma yields ("a","1"), this brace yields
                    // ("b","{"x":2}"), and the ] then clears arrayKey.
                    depth == 2 && c == '}' && arrayKey != null && nestedStart >= 0 -> {
                        onPair(requireNotNull(arrayKey), buffer.substring(nestedStart, index + 1))
                        nestedStart = -1
                    }
                    depth == 1 && c == ']' -> arrayKey = null
                    depth == 1 && c == '}' && awaitingValue && valueStart >= 0 -> {
                        key?.let { onPair(it, buffer.substring(valueStart, index + 1)) }
                        awaitingValue = false
                    }
                }
            }
            c == '{' -> {
                if (depth == 1 && awaitingValue && valueStart < 0) valueStart = index
                if (depth == 2 && arrayKey != null) nestedStart = index
                depth++
            }
            else -> if (depth == 1 && awaitingValue && valueStart < 0 && !c.isWhitespace()) valueStart = index
        }
    }

    private fun emitValue(end: Int) {
        if (awaitingValue && valueStart >= 0) {
            val value = buffer.substring(valueStart, end).trim()
            // String values were already emitted at their closing quote, so they are skipped here,
            // as is blank text.
            if (value.isNotEmpty() && !value.startsWith("\"")) key?.let { onPair(it, value) }
            awaitingValue = false
        }
    }

    private fun unquote(raw: String): String = raw.removeSurrounding("\"")
}
