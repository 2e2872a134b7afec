package app.review

import com.altatix.client.response.BriefingCall
import com.altatix.client.response.BriefingChange
import com.altatix.client.response.BriefingGroup
import com.altatix.client.response.BriefingGroupFile
import com.altatix.client.response.BriefingLines
import com.altatix.client.response.FileChange
import com.altatix.codemap.PathRules
import com.altatix.codereview.briefing.FileKind

/** Builds the change briefing: groups of changed files and functions, the top-ranked changes,
 *  caller links between changes, and a one-sentence summary. */
object BriefingBuilder {

    class BriefingResult(
        val groups: List<BriefingGroup>,
        val changeIds: List<String>,
        val calls: List<BriefingCall>,
        val summary: String,
    )

    fun buildBriefing(
        changes: List<FileChange>,
        findings: List<CaseFindings>,
        existingFindings: List<CaseFindings>,
        links: Map<String, Set<String>>,
        areaOf: (String) -> String,
        // Label used for a module whose area path is empty (the project root).
        rootLabel: String = "",
        kindOf: (String) -> FileKind = FileKind.Companion::kindOf,
    ): BriefingResult {
        val changeByPath = changes.associateBy { it.path }

        // 1) Derive one briefing change per anchor on a changed file, deduplicated by
        //    file, symbol and start line.
        val drafts = LinkedHashMap<String, MutableList<BriefingChange>>() // group key -> changes
        val idBySug = HashMap<String, String>()
        val seen = HashSet<String>()
        var counter = 0
        /**
         * Existing findings come first, so their anchors win the dedup below and get the lower
         * ids; new findings equal to an existing one are dropped.
         */
        val all = existingFindings + findings.filter { it !in existingFindings }
        for (cf in all) {
            for (anchor in cf.findings) {
                if (anchor.text !in changeByPath) continue
                // The line prefers the new side's start, then the old side's, then the anchor's
                // own.
                val line = anchor.toSide?.startLine ?: anchor.fromSide?.startLine ?: anchor.startLine
                // The key is text, file and start line, so a symbol reported twice at the same
                // place keeps only its first row.
                if (!seen.add("${anchor.text}#${anchor.filePath}#$line")) continue
                val isTest = kindOf(anchor.text) == FileKind.TEST
                val tags = tagsFor(anchor, kindOf(anchor.text))
                // The counter only advances for kept anchors, so ids run c1, c2, … without gaps.
                val id = "c${++counter}"
                // Arguments are positional, so their order must match BriefingChange. Rank
                // example: contract and logic tags, endLine 7, category "changed" gives 3 + 2 + 5
                // + 1 = 11. Test rows always rank 0.
                val change = BriefingChange(
                    id,
                    anchor.filePath,
                    describeChange(anchor),
                    anchor.category,
                    if (isTest) "test" else "code",
                    tags,
                    anchor.text,
                    anchor.severity,
                    anchor.fromSide?.let { BriefingLines(it.startLine, it.endLine) },
                    anchor.toSide?.let { BriefingLines(it.startLine, it.endLine) },
                    // A side's signature is only kept when both sides exist and they differ.
                    anchor.fromSide?.signature?.takeIf { anchor.toSide != null && it != anchor.toSide.signature },
                    anchor.toSide?.signature?.takeIf { anchor.fromSide != null && it != anchor.fromSide.signature },
                    anchor.evidence,
                    anchor.endLine,
                    cf.summary.id,
                    anchor.suggestion,
                    if (isTest) 0 else riskScore(anchor, tags),
                )
                // When two anchors share a suggestion, the later row's id replaces the earlier
                // one, so caller links point at the last.
                anchor.suggestion?.let { idBySug[it] = change.id }
                drafts.getOrPut(groupKeyOf(kindOf, areaOf, anchor.text)) { mutableListOf() }.add(change)
            }
        }

        val fileLinesByGroup = changes.groupBy({ groupKeyOf(kindOf, areaOf, it.path) }, { it })
        /**
         * Keys that have rows keep first-seen order, and module groups that have files but no rows
         * follow them.
         */
        val legendKeys = (drafts.keys + fileLinesByGroup.keys.filter { it.startsWith("m:") }).distinct()
        // Category groups that have files and are not listed yet follow the module groups.
        val keys = legendKeys + CATEGORY_GROUP.keys.filter { it in fileLinesByGroup && it !in legendKeys }

        // 2) Groups: the files of each key plus its derived changes, tests last.
        val groups = keys.map { key ->
            val files = fileLinesByGroup[key].orEmpty()
            val infoChanges = drafts[key].orEmpty()
                .filter { it.kind == "code" }
            BriefingGroup(
                id = key,
                name = CATEGORY_GROUP[key]?.first ?: moduleLabel(key.removePrefix("m:"), rootLabel),
                type = if (key.startsWith("m:")) "area" else "kind",
                kicker = CATEGORY_GROUP[key]?.second ?: inferAreaKind(files.map { it.path }, kindOf),
                path = key.takeIf { it.startsWith("m:") }?.removePrefix("m:"),
                added = files.sumOf { it.added },
                removed = files.sumOf { it.removed },
                // Function counts come from the code rows only.
                newFunctions = infoChanges.count { it.status == "added" },
                changedFunctions = infoChanges.count { it.status == "changed" },
                removedFunctions = infoChanges.count { it.status == "removed" },
                changes = drafts[key].orEmpty().sortedBy { it.kind == "test" },
                files = files.map { f ->
                    BriefingGroupFile(
                        f.path, f.status, f.added, f.removed,
                        kindOf(f.path).name.lowercase(),
                        drafts[key].orEmpty().count { it.file == f.path },
                    )
                },
                nonCode = key in NON_CODE_KEYS,
            )
        }

        // 3) Top changes + caller links.
        val topChanges = groups.flatMap { it.changes }.filter { it.rank >= 3 }
            .sortedByDescending { it.rank }.take(5).map { it.id }
        /**
         * Links are keyed by suggestion. Origins with no row yield nothing, targets with no row
         * are dropped, and self-links are removed. distinct() merges pairs that several
         * suggestions map to.
         */
        val calls = links.flatMap { (o, r) ->
            val oid = idBySug[o] ?: return@flatMap emptyList<BriefingCall>()
            r.mapNotNull { idBySug[it] }.filter { it != oid }.map { BriefingCall(oid, it) }
        }.distinct()

        /**
         * changeIds holds at most five ids of rank 3 or more, highest first. Test rows never
         * qualify.
         */
        return BriefingResult(groups, topChanges, calls, summarize(changes.size, groups))
    }

    // An area's name with its line totals, as listed under "Largest" in the summary.
    private fun groupLabel(g: BriefingGroup): String = "${g.name} (+${g.added} −${g.removed})"

    /**
     * TEST and any unlisted kind fall to else, so tests sit in their module's group, not in a
     * category group.
     */
    private fun groupKeyOf(kindOf: (String) -> FileKind, areaOf: (String) -> String, path: String): String =
        when (kindOf(path)) {
            FileKind.CODE, FileKind.OTHER -> "m:${areaOf(path)}"
            FileKind.DOC -> DOC_KEY; FileKind.CONFIG -> CONFIG_KEY; FileKind.INFRA -> INFRA_KEY
            FileKind.DATA -> DATA_KEY; FileKind.GENERATED -> GENERATED_KEY; else -> "m:${areaOf(path)}"
        }

    // A module group's header kicker: infer what the area is from its files, by the share of
    // frontend files and otherwise the module's dominant layer.
    private fun inferAreaKind(paths: List<String>, kindOf: (String) -> FileKind): String {
        val code = paths.filter { kindOf(it) == FileKind.CODE || kindOf(it) == FileKind.OTHER }
        // With no code files, the kicker is "Tests" if any test file is present, otherwise "Code".
        if (code.isEmpty()) return if (paths.any { kindOf(it) == FileKind.TEST }) "Tests" else "Code"
        val layers = code.map { PathRules.layerOf(it, "code") }
        // A file without a dot yields an empty extension, which never matches.
        val frontendExt = code.count { it.substringAfterLast('.', "").lowercase() in frontendExtensions }
        val uiLayers = layers.count { it == "ui" }
        // A file can count twice, by extension and by ui layer. With 4 code files, one .tsx and
        // one other in the ui layer, (1 + 1) * 2 = 4 >= 4, so the area reads as Frontend.
        val frontend = (frontendExt + uiLayers) * 2 >= code.size
        if (frontend) return "Frontend"
        val dominant = layers.groupingBy { it }.eachCount().maxByOrNull { it.value }?.key
        return PathRules.ruleForLayer(dominant ?: "core")?.name ?: "Core"
    }

    private fun tagsFor(anchor: ReviewAnchor, kind: FileKind): List<String> = buildList {
        // The match is case-insensitive and works on substrings, so any path containing one of the
        // words is tagged.
        if (securityPattern.containsMatchIn(anchor.text) || securityPattern.containsMatchIn(anchor.filePath)) add("security")
        if (anchor.labels.any { it in logicMarkers }) add("logic")
        if ("contract" in anchor.labels) add("contract")
        if ("failure" in anchor.labels) add("errors")
        if (kind == FileKind.DATA || PathRules.layerOf(anchor.text, "code") == "data") add("data")
    }

    // Deterministic risk score: contract and security concerns on top, then logic and error
    // paths, then the anchor's endLine value capped at 5, plus one for a changed item.
    fun riskScore(anchor: ReviewAnchor, tags: List<String>): Int =
        (if ("contract" in tags) 3 else 0) +
            (if ("security" in tags) 3 else 0) +
            (if ("logic" in tags) 2 else 0) +
            (if ("errors" in tags) 2 else 0) +
            (anchor.endLine ?: 0).coerceAtMost(5) +
            (if (anchor.category == "changed") 1 else 0)

    // Generated short headline for a change row, from its status or its first two distinct
    // evidence entries.
    private fun describeChange(anchor: ReviewAnchor): String = when (anchor.category) {
        "added" -> "New function"
        "removed" -> "Removed"
        else -> anchor.evidence.distinct().take(2).joinToString(" · ").ifEmpty { "Changed" }
    }

    // One sentence: function counts in plain words, the number of areas, and the two largest
    // areas when there is more than one.
    private fun summarize(
        fileCount: Int,
        groups: List<BriefingGroup>,
    ): String {
        val areas = groups.filter { it.type == "area" }
        val added = groups.sumOf { it.newFunctions }
        val changed = groups.sumOf { it.changedFunctions }
        val removed = groups.sumOf { it.removedFunctions }
        // Only the first phrase carries the word "function". Added 2 and changed 1 gives "adds 2
        // functions and changes 1".
        val counts = listOfNotNull(
            "adds ${pluralize(added, "function")}".takeIf { added > 0 },
            "changes $changed${if (added == 0) " function${if (changed == 1) "" else "s"}" else ""}"
                .takeIf { changed > 0 },
            "removes $removed${if (added + changed == 0) " function${if (removed == 1) "" else "s"}" else ""}"
                .takeIf { removed > 0 },
        )
        // This is reached when no code row is added, changed or removed, even if test rows exist.
        if (counts.isEmpty()) return "Changes ${pluralize(fileCount, "file")}; no function changes what it does."
        val opener = when (counts.size) {
            1 -> counts[0]; 2 -> "${counts[0]} and ${counts[1]}"
            else -> "${counts[0]}, ${counts[1]} and ${counts[2]}"
        }
        // Areas are ranked by lines added plus removed.
        val top = areas.sortedByDescending { it.added + it.removed }
            .take(2).joinToString(", ") { groupLabel(it) }
        return buildString {
            // For example: "Adds 2 functions and changes 1 across 3 areas. Largest: api (+40 −5),
            // ui (+10 −2)."
            append("${opener.replaceFirstChar { it.uppercase() }} across ${pluralize(areas.size, "area")}.")
            if (areas.size > 1) append(" Largest: $top.")
        }
    }

    /**
     * Zero takes the plural: "0 files".
     */
    private fun pluralize(n: Int, word: String): String = "$n $word${if (n == 1) "" else "s"}"

    private const val DOC_KEY = "k:docs"; private const val CONFIG_KEY = "k:config"; private const val INFRA_KEY = "k:infra"
    private const val DATA_KEY = "k:data"; private const val GENERATED_KEY = "k:generated"
    // Category key -> (group name, kicker).
    private val CATEGORY_GROUP = linkedMapOf(
        DATA_KEY to ("Schema and data" to "Data"),
        INFRA_KEY to ("Infrastructure" to "Infrastructure"),
        CONFIG_KEY to ("Configuration and build" to "Configuration"),
        DOC_KEY to ("Documentation" to "Documentation"),
        GENERATED_KEY to ("Generated and lockfiles" to "Generated"),
    )
    // Category groups flagged as non-code.
    private val NON_CODE_KEYS = setOf(CONFIG_KEY, DOC_KEY, GENERATED_KEY)
    // Folder names too generic to label a module on their own; such a leaf gets its parent prefixed.
    private val topLevelDirs = setOf("src", "app", "main", "lib", "core", "src-tauri", "server", "client", "web", "api")
    // Extensions that make a code module recognizably "frontend".
    private val frontendExtensions = setOf("tsx", "jsx", "vue", "svelte", "css", "scss", "html")
    private val securityPattern = Regex("(?i)(auth|login|session|token|password|secret|crypto|permission|acl|security|payment|billing)")
    private val logicMarkers = setOf("condition", "guard", "exit", "order")

    // Module display name for an area path: the root label for an empty path, otherwise the
    // last folder, prefixed with its parent when that folder name is too generic.
    private fun moduleLabel(path: String, rootLabel: String): String {
        if (path.isEmpty()) return rootLabel.ifEmpty { "Project root" }
        val name = path.substringAfterLast('/')
        // The check is case-insensitive. "a/b/src" becomes "b/src", while a bare "src" stays "src"
        // because it has no parent.
        return if (name.lowercase() !in topLevelDirs || !path.contains('/')) {
            name
        } else {
            path.split('/').takeLast(2).joinToString("/")
        }
    }

}
