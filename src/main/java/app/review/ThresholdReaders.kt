/*
 * Reads complexity limits out of linter configuration text line by line, without a full parser.
 * Each reader returns ConfiguredThreshold entries holding the metric, the limit, the file and the
 * 1-based line the value sits on. Detekt scans the indented block under a rule name, ESLint
 * matches a rule's array on a single line, and Ruff matches key = integer lines.
 */
package app.review

import com.altatix.linter.metric.Metric
import com.altatix.linter.threshold.ConfiguredThreshold

/** The limits read from one linter configuration file. */
class ThresholdReading(val thresholds: List<ConfiguredThreshold>)

/** Limits from a detekt YAML config: `LongMethod`, `NestedBlockDepth`, `ComplexCondition`, `LongParameterList`. */
object DetektThresholdReader {
    private val rules = mapOf(
        "LongMethod" to (Metric.FUNCTION_LINES to "threshold"),
        "NestedBlockDepth" to (Metric.NESTING_DEPTH to "threshold"),
        "ComplexCondition" to (Metric.CONDITION_PARTS to "threshold"),
        "LongParameterList" to (Metric.PARAMETERS to "functionThreshold"),
    )

    fun read(configFile: String, text: String): ThresholdReading {
        val lines = text.lines()
        val out = ArrayList<ConfiguredThreshold>()
        for ((i, line) in lines.withIndex()) {
            val name = line.trim().removeSuffix(":")
            val (metric, key) = rules[name] ?: continue
            // A header counts only when the trimmed line is exactly the rule name with a trailing
            // colon. LongMethod without a colon is skipped.
            if (!line.trimEnd().endsWith(":")) continue
            // The block is every following non-blank line indented deeper than the header. The
            // first line at the same or a smaller indent ends it.
            val indent = line.length - line.trimStart().length
            var active = true
            for (j in i + 1 until lines.size) {
                val l = lines[j]
                if (l.isBlank()) continue
                if (l.length - l.trimStart().length <= indent) break
                val m = Regex("""^\s*(\w+)\s*:\s*(\S+)""").find(l) ?: continue
                // active: false anywhere in the block disables the rule, even if it comes after
                // the limit.
                if (m.groupValues[1] == "active" && m.groupValues[2] == "false") active = false
                // A non-integer value is skipped. threshold: 60 gives 60, recorded on that line.
                if (m.groupValues[1] == key) m.groupValues[2].toIntOrNull()?.let { out += ConfiguredThreshold(metric, it, configFile, j + 1) }
            }
            // Drops every limit collected so far for this metric, including limits from an earlier
            // block of the same rule.
            if (!active) out.removeAll { it.metric == metric }
        }
        return ThresholdReading(out)
    }
}

/** Limits from an ESLint config: `max-lines-per-function`, `max-depth`, `max-params`. */
object EslintThresholdReader {
    private val rules = mapOf(
        "max-lines-per-function" to Metric.FUNCTION_LINES,
        "max-depth" to Metric.NESTING_DEPTH,
        "max-params" to Metric.PARAMETERS,
    )

    fun read(configFile: String, text: String): ThresholdReading {
        val out = ArrayList<ConfiguredThreshold>()
        for ((i, line) in text.lines().withIndex()) {
            for ((rule, metric) in rules) {
                // Matches forms such as "max-depth": ["error", 4] or 'max-lines-per-function':
                // ["warn", { max: 50 }]. The severity and the value must be on the same line as
                // the rule name.
                val m = Regex("""["']?${Regex.escape(rule)}["']?\s*:\s*\[\s*["']?(\w+)["']?\s*,\s*(?:\{[^}]*\bmax["']?\s*:\s*(\d+)|(\d+))""").find(line) ?: continue
                // Severity off or 0 turns the rule off. warn, error, 1 and 2 all count.
                if (m.groupValues[1] == "off" || m.groupValues[1] == "0") continue
                // The object's max wins when present, and otherwise the bare number is used.
                val max = (m.groupValues[2].ifEmpty { m.groupValues[3] }).toIntOrNull() ?: continue
                out += ConfiguredThreshold(metric, max, configFile, i + 1)
            }
        }
        return ThresholdReading(out)
    }
}

/** Limits from a Ruff config (ruff.toml or pyproject.toml): `max-args`, `max-nested-blocks`, `max-bool-expr`. */
object RuffThresholdReader {
    private val keys = mapOf(
        "max-args" to Metric.PARAMETERS,
        "max-nested-blocks" to Metric.NESTING_DEPTH,
        "max-bool-expr" to Metric.CONDITION_PARTS,
    )

    fun read(configFile: String, text: String): ThresholdReading {
        val out = ArrayList<ConfiguredThreshold>()
        for ((i, line) in text.lines().withIndex()) {
            // Only whole lines of the form key = integer match, with an optional trailing #
            // comment. max-args = 6 # ok gives 6, while quoted or decimal values do not match.
            val m = Regex("""^\s*([\w-]+)\s*=\s*(\d+)\s*(#.*)?$""").find(line) ?: continue
            val metric = keys[m.groupValues[1]] ?: continue
            out += ConfiguredThreshold(metric, m.groupValues[2].toInt(), configFile, i + 1)
        }
        return ThresholdReading(out)
    }
}
