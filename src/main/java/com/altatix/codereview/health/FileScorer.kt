/*
 * Scores one file before and after a change, turning over-threshold measures and analyzer findings
 * into priced charges. For each side, score gathers charges through measureCharges and
 * findingCharges, then scoreOf subtracts each family's capped total from the table's start.
 * Charges from the two sides are paired by their key lists, so each one comes out as kept, new or
 * fixed. The result is a Score that lists the sorted charges and the version fingerprint.
 */
package com.altatix.codereview.health

import com.altatix.linter.metric.Metric
import com.altatix.linter.metric.Metrics
import com.altatix.linter.threshold.Threshold
import com.altatix.sourceparser.Language
import com.altatix.staticanalysis.AnalyzerFinding
import app.review.FindingFormatter
import java.math.BigDecimal
import java.math.RoundingMode

/**
 * Scores a file before and after a change: prices every charge the file carries, matches the
 * charges of the two versions, and says what a charge cost and how to fix it.
 */
class FileScorer(
    private val table: ScoreTable,
    private val thresholds: (Metric, Language) -> Threshold?,
    private val severityOf: (String) -> String,
    private val notReal: (AnalyzerFinding) -> Boolean,
    private val noise: Map<String, NoiseRate>,
    private val fixOf: (String) -> String?,
) {

    /** One side of the comparison, already gathered. */
    data class Input(
        val path: String,
        val language: Language?,
        val lines: List<String>,
        val measures: List<Metrics.Measure>,
        val findings: List<AnalyzerFinding>,
    )

    /**
     * The table's stamp is mixed into the hash, so the same version text gives a different
     * fingerprint under a different score table.
     */
    fun fingerprint(text: String): String = ScoreTable.fingerprint("$text|${table.stamp}")

    /**
     * Either side may be null, as when a file is added or removed; that side then contributes no
     * charges and no score.
     */
    fun score(before: Input?, after: Input?, version: String = ""): Score {
        val kept = before?.let { chargesOf(it) }.orEmpty()
        val fresh = after?.let { chargesOf(it) }.orEmpty()
        val states = listOf("kept", "fixed", "new")

        // Each after-charge takes the first still unmatched before-charge with the same keys.
        val unmatched = ArrayDeque(kept.indices.toList())
        /**
         * Tracks which before-charges were consumed by a match, so that only the rest are reported
         * as fixed.
         */
        val matched = BooleanArray(kept.size)
        val afterCharges = fresh.map {
            // Pairing is by equal key lists and ignores line numbers. If two before-charges share
            // keys and one after-charge matches, the earlier one becomes kept and the later one
            // becomes fixed.
            val index = unmatched.firstOrNull { i -> kept[i].keys == it.keys }
                ?.also { i -> unmatched.remove(i) } ?: -1
            if (index >= 0) matched[index] = true
            it.charge.copy(state = if (index >= 0) "kept" else "new")
        }
        val beforeCharges = kept
            .filterIndexed { i, _ -> !matched[i] }
            .map { it.charge.copy(state = "fixed") }

        /**
         * Sorts structure ahead of findings, then kept, fixed and new in that order, then by line.
         */
        val rank = compareBy<Charge>(
            { listOf("structure", "findings").indexOf(it.family) },
            { states.indexOf(it.state) },
            { it.line },
        )

        /**
         * A side whose language is null gets a null score. Its finding charges still appear in the
         * list.
         */
        return Score(
            file = after?.path ?: before?.path ?: "",
            before = before?.takeIf { it.language != null }?.let { scoreOf(kept) },
            after = after?.takeIf { it.language != null }?.let { scoreOf(fresh) },
            charges = (afterCharges + beforeCharges).sortedWith(rank),
            version = fingerprint(version),
        )
    }

    /** A charge after pricing, matching and quieting — what a score rests on. */
    data class Charge(
        val family: String,
        val rule: String,
        val title: String,
        val file: String,
        val line: Int,
        val points: Double,
        val definedIn: String?,
        val state: String,
        val charged: Boolean,
        val whyNot: String? = null,
        val explanation: String = "",
        val fix: String? = null,
        val groups: List<List<String>>? = null,
        val severity: String? = null,
    )

    /** A file's score, the charges it carries, and what they cost. */
    data class Score(
        val file: String,
        val before: Double?,
        val after: Double?,
        val charges: List<Charge>,
        val version: String,
    )

    private class KeyedCharge(val charge: Charge, val keys: List<String>)

    private fun chargesOf(input: Input): List<KeyedCharge> =
        measureCharges(input) + findingCharges(input)

    private fun measureCharges(input: Input): List<KeyedCharge> {
        /**
         * Thresholds are looked up per language, so a file with no language yields no measure
         * charges.
         */
        val language = input.language ?: return emptyList()
        return input.measures.mapNotNull { measure ->
            val threshold = thresholds(measure.metric, language) ?: return@mapNotNull null
            // A value equal to the maximum passes; only values strictly above it are charged.
            if (measure.value <= threshold.max) return@mapNotNull null
            val severity = severityOf(threshold.rule)
            // A severity with no points still yields a charge, but it is marked as not charged and
            // carries zero points.
            val points = table.points(severity)
            val charge = Charge(
                family = "structure",
                rule = threshold.rule,
                title = "${measure.subject}: ${measure.metric.id} ${measure.value}, over ${threshold.max}",
                file = input.path,
                line = measure.line,
                points = points ?: 0.0,
                definedIn = threshold.definedIn,
                state = "new",
                charged = points != null,
                whyNot = if (points == null) "Its severity has no points in the score table." else null,
                explanation = FindingFormatter.describeMeasure(measure, threshold),
                fix = fixOf(threshold.rule),
                groups = measure.groups,
                severity = severity,
            )
            // The keys hold the rule, metric and subject but no line, so a measure that moves
            // within the file still matches its earlier self.
            KeyedCharge(charge, listOf("structure", threshold.rule, measure.metric.id, measure.subject))
        }
    }

    private fun findingCharges(input: Input): List<KeyedCharge> =
        input.findings.map { finding ->
            val key = "${finding.analyzer}/${finding.rule}"
            val points = table.points(finding.severity)
            // The first reason that applies wins: a triage verdict comes before the rule's noise
            // state, which comes before a missing points value.
            val whyNot = when {
                notReal(finding) -> "A triage judged it not real."
                noise[key]?.state == NoiseState.NOT_CHARGED ->
                    "More than a quarter of this rule's judged findings were not real, so it is not charged."
                points == null -> "Its severity has no points in the score table."
                else -> null
            }
            val charge = Charge(
                family = "findings",
                rule = key,
                title = finding.title,
                file = input.path,
                line = finding.line,
                points = points ?: 0.0,
                definedIn = null,
                state = "new",
                charged = whyNot == null,
                whyNot = whyNot,
                explanation = FindingFormatter.describeFinding(finding),
                severity = finding.severity,
            )
            // Whitespace is stripped from the flagged source line, so a finding matches across
            // reindentation or a line shift. A line outside the file gives an empty string.
            val source = input.lines.getOrElse(finding.line - 1) { "" }.filterNot { it.isWhitespace() }
            KeyedCharge(charge, listOf("findings", key, source))
        }

    /**
     * With start 100, cap 40, structure charges of 55 and finding charges of 10, the total is 100
     * − 40 − 10 = 50. That value is then raised to the floor if needed and rounded half-up to the
     * table's decimals.
     */
    private fun scoreOf(charges: List<KeyedCharge>): Double {
        val total = table.start -
            familyPoints(charges, "structure") -
            familyPoints(charges, "findings")
        return BigDecimal.valueOf(total.coerceAtLeast(table.floor))
            .setScale(table.decimals, RoundingMode.HALF_UP).toDouble()
    }

    /**
     * The cap applies to each family on its own, so one family cannot use up the other's share of
     * the deduction.
     */
    private fun familyPoints(charges: List<KeyedCharge>, family: String): Double =
        charges.filter { it.charge.family == family && it.charge.charged }
            .sumOf { it.charge.points }.coerceAtMost(table.cap)
}
