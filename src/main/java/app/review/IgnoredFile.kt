/*
 * Reads the folder's top-level .gitignore and parses it with JGit's IgnoreNode. It reports one
 * concern for each changedLines entry whose path that file ignores, then passes the list through
 * BuiltInAnalyzers.profiled.
 */
package app.review

import com.altatix.staticanalysis.AnalyzerFinding
import org.eclipse.jgit.ignore.IgnoreNode
import java.nio.file.Files

/** Flags files in the change that the folder's .gitignore says to ignore: committed by mistake, most likely. */
class IgnoredFile : AnalyzerSpec {
    override val id = ID
    override val name = NAME

    /**
     * The options are the .gitignore text itself, so editing that file changes them.
     */
    override fun optionsFor(request: AnalysisRequest): Any = ignoreText(request)

    override fun analyze(request: AnalysisRequest): List<AnalyzerFinding> {
        val text = ignoreText(request)
        if (text.isBlank()) return emptyList()
        // Only the root .gitignore is parsed; nested ignore files play no part.
        val node = IgnoreNode().apply { parse(text.byteInputStream()) }
        val found = request.changedLines
            .filter { node.isIgnored(it.path, false) == IgnoreNode.MatchResult.IGNORED }
            .map {
                AnalyzerFinding(id, "ignored", "File the repository ignores", it.path, 1,
                    "${it.path} matches a .gitignore pattern, so it was most likely added by mistake.", "concern")
            }
        return BuiltInAnalyzers.profiled(id, request, found)
    }

    private fun ignoreText(request: AnalysisRequest): String {
        // With no repoPath or no regular .gitignore, the text is empty and analyze returns no
        // findings.
        val file = request.repoPath?.resolve(".gitignore") ?: return ""
        return if (Files.isRegularFile(file)) Files.readString(file) else ""
    }

    companion object {
        const val ID = "ignored-file"
        const val NAME = "Ignored files"
    }
}
