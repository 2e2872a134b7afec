package app.review

import com.altatix.codereview.context.ChangedSymbol

/**
 * Finds the declarations whose lines a change touches.
 *
 * When the indexed content of a file still matches its head version, the indexed declarations are used
 * as they are. Otherwise the head version is parsed with `flowGraph(language, text)` and each node is
 * matched back to an indexed declaration by name and owner.
 */
class ChangedSymbolFinder(private val client: CodeIndex) {

    fun resolveChangedSymbols(files: List<ChangedFile>): List<ChangedSymbol> {
        val changed = mutableListOf<ChangedSymbol>()
        for (file in files) {
            // Head lines an edit covers, e.g. headStart 10 with headLines 3 gives 10, 11 and 12;
            // an edit with headLines 0 adds none.
            val changedLines = file.hunks.flatMap { hunk ->
                hunk.edits.flatMap { edit -> edit.headStart until edit.headStart + edit.headLines }
            }.toSet()
            if (changedLines.isEmpty()) continue
            if (!client.isIndexed(file.path)) continue // the index has nothing to resolve the changed lines against

            val indexed = runCatching { client.symbols(file.path) }.getOrDefault(emptyList())
            // Compare the indexed content with the head version, ignoring trailing empty lines.
            val indexedLines = runCatching {
                client.fileContent(file.path)
                    .toString(Charsets.UTF_8)
                    .lines()
            }.getOrNull()
            // A failed content fetch counts as a mismatch, so the head version is parsed instead.
            val unchanged = indexedLines != null &&
                    indexedLines.dropLastWhile { it.isEmpty() } == file.headLines.dropLastWhile { it.isEmpty() }
            val declarations: List<ChangedSymbol> = if (unchanged) {
                indexed.map {
                    ChangedSymbol(
                        name = it.name,
                        owner = it.owner,
                        kind = it.kind,
                        file = file.path,
                        startLine = it.startLine,
                        endLine = it.endLine,
                        callable = it.callable,
                        signature = it.signature,
                        indexId = it.id,
                    )
                }
            } else {
                // A failed symbols call also leaves the list empty, which skips the whole file
                // here.
                val language = indexed.firstOrNull()?.language ?: continue // nothing to find a language by, so nothing to parse with
                val nodes = runCatching { client.flowGraph(language, file.headLines.joinToString("\n")).nodes }
                    .getOrDefault(emptyList())
                nodes.map { node ->
                    val label = node.label.removeSuffix("()")
                    // If several indexed entries share this name and owner, the first supplies
                    // signature and id; with none, the signature is empty and the id null.
                    val indexedDeclaration = indexed.firstOrNull { it.name == label && it.owner == node.owner }
                    ChangedSymbol(
                        name = label,
                        owner = node.owner,
                        kind = node.kind,
                        file = file.path,
                        startLine = node.startLine,
                        endLine = node.endLine,
                        callable = true, // flow nodes are treated as callable
                        signature = indexedDeclaration?.signature ?: "",
                        indexId = indexedDeclaration?.id,
                    )
                }
            }

            // A line can lie in several declarations; the narrowest one is taken.
            val fileSymbols = mutableListOf<ChangedSymbol>()
            // Between equally wide declarations, the first in list order is taken.
            for (line in changedLines) {
                declarations
                    .filter { line in it.startLine..it.endLine }
                    .minByOrNull { it.endLine - it.startLine }
                    ?.let(fileSymbols::add)
            }
            // Neighbouring changed lines usually hit the same declaration, so repeats are dropped
            // within each file.
            changed += fileSymbols.distinct()
        }
        return changed
    }
}
