package app.review

import com.altatix.codereview.context.ChangedSymbol
import com.altatix.codereview.context.ContextSection

/**
 * Review context from the static call graph: for each changed callable
 * symbol, its call sites (with result use, loop and condition tags), a
 * sample call chain reaching it, and the functions it calls.
 *
 * Symbols are looked up by [ChangedSymbol.indexId]; a symbol whose lookup
 * fails is skipped.
 */
class CallGraphContext(
    private val index: CodeIndex,
    private val maxSymbols: Int = 12,
    private val maxSitesPerSymbol: Int = 6,
    private val maxCallees: Int = 8,
) : ContextBuilder {

    private val name: String = "callers"

    override fun buildContext(files: List<ChangedFile>, symbols: List<ChangedSymbol>): ContextSection? {
        val callable = symbols.filter { it.callable && it.indexId != null }
        val targets = callable.take(maxSymbols)
        if (targets.isEmpty()) return null

        val text = buildString {
            // When the cap cuts the list, say so, so that the omitted functions
            // are not taken for functions without callers.
            if (callable.size > targets.size) {
                append(
                    "${targets.size} of ${callable.size} changed functions below; not shown: " +
                        callable.drop(maxSymbols).joinToString { it.label } +
                        ". Find their callers with the code tools.",
                )
                append('\n')
            }
            for (decl in targets) {
                // The filter above already removed null ids; this only unwraps the value.
                val id = decl.indexId ?: continue
                // A failed or empty lookup skips the symbol with no header. If every lookup fails
                // and nothing was capped, the text stays blank and no section is returned. An
                // interrupted lookup (the builder's timeout) ends the build.
                val refs = runCatching { index.references(id) }
                    .onFailure { if (it is InterruptedException) throw it }.getOrNull() ?: continue
                append("${decl.label} (${decl.file}):").append('\n')
                for (line in refs.summary) append("  $line").append('\n')
                if (refs.sites.isEmpty()) {
                    append(
                        "  No callers in the index: new, unused, or called by reflection or from " +
                            "outside.",
                    ).append('\n')
                }
                for (site in refs.sites.take(maxSitesPerSymbol)) {
                    val tags = buildList {
                        if (site.result.isNotBlank()) add("result ${site.result}")
                        if (site.inLoop) add("in a loop")
                        if (site.conditional) add("on some paths only")
                        // A blank confidence counts as exact; only a non-blank value other than
                        // "exact" marks the call as possible.
                        if (site.confidence != "exact" && site.confidence.isNotBlank()) {
                            add("possible call")
                        }
                    }.joinToString(", ")
                    append(
                        "  - ${site.caller} at ${site.file}:${site.line}: " +
                            "`${LineQuoter.quoteLongLine(site.code.trim(), "${site.file}:${site.line}")}`" +
                            if (tags.isNotEmpty()) " ($tags)" else "",
                    ).append('\n')
                }
                // Adds the count the index reports beyond the sites it returned to the sites cut
                // here: 9 returned sites, a cap of 6 and 2 reported as more give 5.
                val moreSites = refs.moreSites + (refs.sites.size - maxSitesPerSymbol).coerceAtLeast(0)
                if (moreSites > 0) append("  - … and $moreSites more call sites").append('\n')
                // A chain with a single entry is not shown.
                refs.chains.firstOrNull()?.takeIf { it.size > 1 }?.let { chain ->
                    append("  Reached from: ${chain.joinToString(" → ") { it.label }}").append('\n')
                }
                if (refs.callees.isNotEmpty()) {
                    val more = refs.callees.size - maxCallees
                    append(
                        "  Calls: ${refs.callees.take(maxCallees).joinToString { it.label }}" +
                            if (more > 0) " and $more more" else "",
                    ).append('\n')
                }
            }
        }
        return text.takeIf { it.isNotBlank() }?.let {
            ContextSection("Callers and callees of the changed functions (static call graph of the files on disk)", it)
        }
    }
}
