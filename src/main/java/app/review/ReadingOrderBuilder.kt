/*
 * Orders a review's behavior cases so that callers are read before the cases they call, then lays
 * the changed files out as numbered briefing stops. build filters the behavior cases and gets
 * their depths from computeDepths, which inverts callersByCase and runs walk; it then sorts the
 * cases by depth. Each ordered case becomes a stop through addSection, and the leftover files fill
 * the tests, supporting and mechanical stops. The claimed set and the stop list are shared by
 * every addSection call, so the order of those calls decides which stop gets a file and which S
 * number each stop receives.
 */
package app.review

import com.altatix.client.response.BriefingBehavior
import com.altatix.client.response.BriefingFile
import com.altatix.client.response.BriefingStop
import com.altatix.client.response.FileChange
import com.altatix.codereview.briefing.FileKind

/**
 * Builds the briefing from a review's cases.
 *
 * ## Ordering
 *
 * A case that calls another changed case is read first. [computeDepths] runs a
 * breadth-first [walk] from the roots (cases nothing else in the change calls),
 * and `ordered` sorts by that depth, keeping the review's order among cases of
 * equal depth. Cases the roots do not reach start walks of their own.
 *
 * ## Stops
 *
 * Each behavior case becomes a stop with its files. The files left over go to a
 * tests stop, one supporting stop per file kind and a last stop for mechanical
 * changes. Each file lands in one stop only.
 */
object ReadingOrderBuilder {

    /** A finished briefing, leftover files placed. */
    class BriefingResult(
        val stops: List<BriefingStop>,
        val behaviors: List<BriefingBehavior>,
        /** Changed files that no behavior case names. */
        val unlisted: Int,
        /** The behavior cases in reading order. */
        val ordered: List<CaseFindings>,
    )

    /**
     * The callers map is keyed by anchors, which callersByCase matches to the suggestion of each
     * case's findings; changes supplies the file data, and kindOfPath decides the test, generated
     * and supporting kinds.
     */
    fun build(
        changes: List<FileChange>,
        cases: List<CaseFindings>,
        callers: Map<String, Set<String>>,
        kindOfPath: (String) -> FileKind = FileKind.Companion::kindOf,
    ): BriefingResult {
        // Only behavior changes that touch more than tests become behavior stops.
        val behaviorCases = cases
            .filter { it.summary.kind in CHANGE_KINDS && !it.onlyTestFiles(kindOfPath) }
        /**
         * Every behavior case gets a depth, because the second pass in computeDepths starts a walk
         * from each case not yet reached, so getValue cannot fail here.
         */
        val depths = computeDepths(behaviorCases, callers)
        /**
         * Depth comes first and the index breaks ties. Callers therefore come before the cases
         * they call, and equal depths keep the review's order.
         */
        val ordered = behaviorCases
            .withIndex()
            .sortedWith(compareBy({ depths.getValue(it.value) }, { it.index }))
            .map { it.value }

        /**
         * Maps each behavior case to the cases recorded as calling it; this map is used only for
         * the rationale wording.
         */
        val callersOf = callersByCase(behaviorCases, callers)
        /**
         * Through this map, addSection drops paths that are not in the change; if a path repeats,
         * the later change wins.
         */
        val byPath = changes.associateBy { it.path }
        /**
         * This set is shared by every addSection call, so a path is placed in the first stop that
         * asks for it and is skipped by every later one.
         */
        val claimed = HashSet<String>()
        /**
         * Each stop's id comes from this list's size at the moment the stop is added, so the first
         * stop is S1.
         */
        val stops = mutableListOf<BriefingStop>()
        // Rationales cite the labels of callers already placed; a caller that
        // has no label yet is left out.
        val labelOf = HashMap<CaseFindings, String>()

        /**
         * Example: cases A, B and C are in review order, and A calls B. A and C are roots at depth
         * 0 and B is at depth 1, so the order is A, C, B. A becomes S1 with role start, C becomes
         * S2 with the another-way-in wording, and B becomes S3, "Called from S1".
         */
        ordered.forEachIndexed { i, case ->
            val lines = case.findings.mapNotNull { it.endLine }.sum()
            // Only callers placed earlier have a label. In a cycle the case walked later sees no
            // label for the other, so it falls through to the "nothing calls it" wording.
            val callerBeats = (callersOf[case] ?: listOf()).mapNotNull { labelOf[it] }
            // When callers is empty, the first stop cites the first reason's label, or a fixed
            // fallback. A later case with no placed callers gets the another-way-in wording, which
            // adds a call-site count only when the summed value is above zero.
            val rationale =
                if (callerBeats.isNotEmpty())
                    "Called from ${callerBeats.joinToString(" and ")}, so read it after."
                else if (i == 0 && callers.isEmpty())
                    "First by the review's reasons: ${case.summary.reasons.firstOrNull()?.label ?: "the largest behavior change"}."
                else
                    if (i == 0)
                        "Nothing else in this change calls it" +
                            if (lines > 0) ", and ${lines.plural("call site")} outside the change reach it." else "."
                    else
                        "Another way in: nothing else in this change calls it" +
                            if (lines > 0) "; ${lines.plural("call site")} outside reach it." else "."
            // A behavior stop is always added (caseId is set), so this label matches the id
            // addSection gives that stop.
            labelOf[case] = "S${stops.size + 1}"
            // Any of the case's files already claimed by an earlier stop are not repeated here.
            addSection(
                stops,
                byPath,
                claimed,
                role = if (i == 0) "start" else "behavior",
                title = case.summary.title,
                why = rationale,
                paths = case.summary.files,
                caseId = case.summary.id
            )
        }

        // Everything else: tests, supporting files by kind, then mechanical
        // changes. Files already claimed do not land twice.
        val quiet = cases.filter { it.summary.kind == "quiet" }
            .flatMap { it.summary.files }.toSet()
        /**
         * The mechanical set is fixed before the tests and supporting stops, so a generated or
         * quiet file never lands in those stops even though the mechanical stop is added last.
         */
        val mechanical = changes.filter {
            // A renamed file is mechanical only with zero added and zero removed lines; for
            // example, a rename with 2 added lines stays in rest.
            it.path !in claimed && (
                kindOfPath(it.path) == FileKind.GENERATED || it.path in quiet ||
                    (it.status == "renamed" && it.added + it.removed == 0))
        }.map { it.path }.toSet()
        /**
         * Because rest excludes claimed and mechanical paths, the tests and supporting filters see
         * each unplaced file once.
         */
        val rest = changes.map { it.path }.filter { it !in claimed && it !in mechanical }
        /**
         * The count covers the unclaimed test files, which are exactly the files this stop takes;
         * with none, addSection drops the stop and the text is never shown.
         */
        addSection(
            stops, byPath, claimed, "tests", "Tests",
            "${rest.count { kindOfPath(it) == FileKind.TEST }.plural("test file")} changed: " +
                "read them against the behavior above.",
            rest.filter { kindOfPath(it) == FileKind.TEST } )
        /**
         * SECTIONS order is the stop order. A file whose kind is TEST or absent from SECTIONS is
         * not taken here.
         */
        SECTIONS.forEach { (kind, title, why) ->
            addSection(stops, byPath, claimed, "supporting", title, why,
                rest.filter { kindOfPath(it) == kind }) }
        /**
         * This stop is added last, so its number follows every other stop; an empty mechanical set
         * adds nothing.
         */
        addSection(
            stops, byPath, claimed, "mechanical", "No behavior change",
            "Renames, moves, formatting and generated files: nothing in them changes what the code does.",
            mechanical)

        /**
         * Files named by any behavior case; unlisted counts changes outside this set, wherever
         * they were placed.
         */
        val story = ordered.flatMap { it.summary.files }.toSet()
        return BriefingResult(
            stops = stops,
            behaviors = ordered.map {
                // Each reason reads as its label alone, or as label (detail) when the detail is
                // not blank; for example, label Public API with detail two callers gives Public
                // API (two callers).
                c -> BriefingBehavior(
                    c.summary.id, c.summary.kind, c.summary.title,
                    c.summary.reasons.map { r ->
                        r.label + if(r.detail.isBlank()) "" else " (${r.detail})" },  c.summary.files)
            },
            unlisted = changes.count { it.path !in story },
            ordered = ordered)
    }

    /**
     * Each case's distance from the roots, the cases nothing else in the
     * change calls, assigned by a breadth-first walk. Cases the roots do not
     * reach, such as cycles, start walks of their own at depth 0.
     */
    private fun computeDepths(
        cases: List<CaseFindings>,
        callers: Map<String, Set<String>>,
    ): Map<CaseFindings, Int> {
        // This map from callersByCase holds, for each case, the cases that call it; a case with no
        // entry or an empty entry is a root.
        val calleesOf = callersByCase(cases, callers)
        // The inverse map, from each case to the cases it calls, is the direction walk follows.
        val callersOf = HashMap<CaseFindings, MutableList<CaseFindings>>()
        calleesOf.forEach { (caller, callees) ->
            callees.forEach { callersOf.getOrPut(it) { mutableListOf() }.add(caller) }
        }
        // Both passes fill this map, and a case keeps the first depth it is given.
        val depth = mutableMapOf<CaseFindings, Int>()
        // Roots are cases with no caller inside the change.
        walk(callersOf, depth, cases.filter { calleesOf[it].isNullOrEmpty() })
        // Cases no walk has reached yet become roots one at a time.
        cases.forEach { if (it !in depth) walk(callersOf, depth, listOf(it)) }
        // Every input case has a depth here, because the second pass walks from any case still
        // missing one.
        return depth
    }

    /**
     * For each case, the cases that call it: every [callers] entry links the
     * case owning its key's anchor to the cases owning its values' anchors,
     * without links to itself and without repeats.
     */
    private fun callersByCase(
        cases: List<CaseFindings>,
        callers: Map<String, Set<String>>,
    ): Map<CaseFindings, List<CaseFindings>> {
        // Keyed by each finding's suggestion. A finding without one is skipped, and if two cases
        // share an anchor, the later case wins.
        val byAnchor = cases.flatMap { c -> c.findings.mapNotNull { f -> f.suggestion?.let { it to c } } }.toMap()
        // Maps each called case to its callers, in first-seen order.
        val result = HashMap<CaseFindings, MutableList<CaseFindings>>()
        // The key's owner is recorded as a caller of each value's owner; an anchor owned by no
        // case is skipped.
        callers.forEach { (anchor, callees) ->
            val owner = byAnchor[anchor] ?: return@forEach
            // Self-links are dropped by identity, so a case whose own anchors call each other gets
            // no edge.
            callees.mapNotNull { byAnchor[it] }.filter { it !== owner }.forEach { target ->
                val sources = result.getOrPut(target) { mutableListOf() }
                // The check uses equals, so a caller is listed once even when several of its
                // anchors reach the same target.
                if (owner !in sources) sources += owner
            }
        }
        return result
    }

    /** Distance from the roots, assigned at discovery. */
    private fun walk(
        callersOf: MutableMap<CaseFindings, MutableList<CaseFindings>>,
        depth: MutableMap<CaseFindings, Int>,
        roots: List<CaseFindings>,
    ) {
        // All roots are set to 0 before the walk, so a root reachable from another root keeps
        // depth 0.
        roots.forEach { depth[it] = 0 }
        // ArrayDeque serves as a FIFO queue, so cases are taken in the order they were found, one
        // level at a time.
        val queue = ArrayDeque(roots)
        while (queue.isNotEmpty()) {
            val case = queue.removeFirst()
            // A case is marked when first discovered. In breadth-first order that gives the
            // shortest distance, and it stops cycles from being queued again.
            callersOf.getOrDefault(case, listOf())
                .filter { it !in depth }
                .forEach { depth[it] = depth.getValue(case) + 1; queue += it }
        }
    }

    /**
     * Adds one stop with the files of [paths] that are in the change and not
     * placed yet. A behavior stop ([caseId] set) is added even with no files
     * left; any other section with nothing left in it is skipped.
     */
    private fun addSection(
        sections: MutableList<BriefingStop>,
        byPath: Map<String, FileChange>,
        placed: HashSet<String>,
        role: String,
        title: String,
        why: String,
        paths: Collection<String>,
        caseId: String? = null,
    ) {
        // Each file lands once.
        val members = paths.filter { it in byPath }.filter { placed.add(it) }
        // An empty behavior stop is kept so the S labels cited in rationales stay matched to stop
        // ids.
        if (members.isEmpty() && caseId == null) return
        // The id is S plus the stop's position, which the labels in build rely on.
        sections += BriefingStop(
            "S${sections.size + 1}",
            role,
            title,
            why,
            members.map { byPath.getValue(it).let { c ->
                BriefingFile(c.path, c.status, c.added, c.removed) } },
            caseId,
        )
    }
    /**
     * These summary kinds count as behavior changes; any other kind, such as quiet, never becomes
     * a behavior stop.
     */
    private val CHANGE_KINDS = setOf("behavior", "added", "removed")

    /** The supporting sections, one per file kind, in the order they are added. */
    private val SECTIONS = listOf(
        Triple(FileKind.CODE, "Declarations outside functions",
            "Code that changed outside any function: fields, constants, types and imports."),
        Triple(FileKind.OTHER, "Other files", "Files the index does not read as code."),
        Triple(FileKind.DATA, "Schema and data", "SQL and schema files: what the code above stores and reads."),
        Triple(FileKind.INFRA, "Infrastructure", "Where the code runs and what it is given."),
        Triple(FileKind.CONFIG, "Configuration", "Build files and settings."),
        Triple(FileKind.DOC, "Documentation", "What the change says about itself.")
    )

    /**
     * For example, 1 gives "1 call site", while 0 and 3 give "0 call sites" and "3 call sites".
     */
    private fun Int.plural(noun: String) = "$this $noun${"s".takeIf { this != 1 } ?: ""}"

}

/**
 * True when the case names files and every one of them is a test; a case with
 * no files at all is not a tests-only case.
 */
private fun CaseFindings.onlyTestFiles(kindOfPath: (String) -> FileKind) =
    summary.files.takeIf { it.isNotEmpty() }?.all { kindOfPath(it) == FileKind.TEST } ?: false
