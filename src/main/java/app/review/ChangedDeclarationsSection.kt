package app.review

import com.altatix.codereview.context.ChangedSymbol
import com.altatix.codereview.context.ContextSection

/**
 * Lists each changed declaration, located as `file h{start}-{end}`, with its kind, label and signature,
 * up to [maxSymbols] entries. Declarations without an index id are marked ` (new or not indexed)`.
 */
class ChangedDeclarationsSection(private val maxSymbols: Int = 40) : ContextBuilder {

    private val title = "declarations"

    override fun buildContext(changedFiles: List<ChangedFile>, symbols: List<ChangedSymbol>): ContextSection? {
        // Returning null leaves the section out when nothing changed.
        if (symbols.isEmpty()) return null
        // E.g. 45 symbols with maxSymbols 40 gives 40 entries and a final "… and 5 more" line.
        val text = symbols.take(maxSymbols).joinToString("\n", transform = ::describeSymbol) +
                if (symbols.size > maxSymbols) "\n- … and ${symbols.size - maxSymbols} more" else ""
        return ContextSection("Changed declarations", text)
    }

    /**
     * A blank signature is left out; one over 2000 characters becomes a pointer to file:startLine.
     */
    private fun describeSymbol(symbol: ChangedSymbol): String =
        "- ${symbol.file} h${symbol.startLine}-${symbol.endLine}: ${symbol.kind} ${symbol.label}" +
                "${symbol.signature.takeIf { it.isNotBlank() }?.let { " — `" + LineQuoter.quoteLongLine(it.trim(), "${symbol.file}:${symbol.startLine}") + "`" } ?: ""}" +
                if (symbol.indexId == null) " (new or not indexed)" else ""
}
