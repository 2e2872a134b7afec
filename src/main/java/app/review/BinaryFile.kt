package app.review

import com.altatix.staticanalysis.AnalyzerFinding

/** Flags binary content in the change: a file whose text holds NUL characters. */
class BinaryFile : AnalyzerSpec {
    override val id = ID
    override val name = NAME

    /**
     * A constant empty string, so the options never differ between requests.
     */
    override fun optionsFor(request: AnalysisRequest): Any = ""

    override fun analyze(request: AnalysisRequest): List<AnalyzerFinding> {
        val found = request.changedLines
            .filter { file -> file.source.any { '\u0000' in it } }
            .map {
                AnalyzerFinding(id, "binary", "Binary file in the change", it.path, 1,
                    "${it.path} holds binary content; keep build outputs and large assets out of the repository.", "question")
            }
        return BuiltInAnalyzers.profiled(id, request, found)
    }

    companion object {
        const val ID = "binary-file"
        const val NAME = "Binary files"
    }
}
