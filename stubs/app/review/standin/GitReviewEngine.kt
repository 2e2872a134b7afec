// Stands in for the host's review engine behind app.review.ReviewClient: works over the open git
// folder with JGit. The envelope of base..head (head may be WORKTREE, the working tree) lists the
// changed files with JGit's rename detection; each file's texts and line edits come from JGit's
// histogram diff; the cases are formed from the change itself, one per changed declaration (or per
// file where no declaration changed), with the symbol, its lines and the other files that name it;
// a file the parser does not read as source gets a case only when its edits are all comments or
// spacing. A reply is composed from the case. Everything is computed from the repository on each call.
package app.review.standin

import app.review.ApiException
import app.review.ReviewClient
import com.altatix.client.response.CaseReason
import com.altatix.client.response.ChangeSide
import com.altatix.client.response.CodeLocation
import com.altatix.client.response.FileChange
import com.altatix.client.response.ReviewCaseResponse
import com.altatix.client.response.ReviewCaseSummary
import com.altatix.client.response.ReviewDiffResponse
import com.altatix.client.response.ReviewFinding
import com.altatix.client.response.ReviewResponse
import com.altatix.client.response.ReviewRevision
import com.altatix.client.response.SymbolChange
import java.nio.file.Path
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class GitReviewEngine(private val folder: () -> Path?) : ReviewClient {
    constructor(folder: Path) : this({ folder })

    /** One case of a range: the change it comes from, the declaration on each side and its changed lines. */
    private class Case(
        val summary: ReviewCaseSummary,
        val change: GitFolder.Change,
        val baseDecl: Declaration?,
        val headDecl: Declaration?,
        val headLines: List<Int>,
        val baseLines: List<Int>,
        /** Other files that name the symbol, each with the first line that does. */
        val mentions: List<Pair<String, Int>>,
    )

    override suspend fun fetchReview(base: String, head: String): ReviewResponse =
        onRepository { git -> envelope(git, base, head, withCases = true) }

    override suspend fun compare(base: String, head: String): ReviewResponse =
        onRepository { git -> envelope(git, base, head, withCases = false) }

    override suspend fun fetchDiff(base: String, head: String, path: String, oldPath: String?): ReviewDiffResponse =
        onRepository { git ->
            val change = git.change(git.side(base), git.side(head), path, oldPath?.takeIf { it != path })
            ReviewDiffResponse(change.baseText, change.headText, change.edits)
        }

    override suspend fun fetchReply(base: String, head: String, caseId: String?): ReviewClient.Reply? =
        onRepository { git ->
            val baseSide = git.side(base)
            val headSide = git.side(head)
            val changes = git.changes(baseSide, headSide)
            val cases = cases(git, headSide, changes)
            if (caseId == null) rangeReply(base, head, changes, cases) else cases.firstOrNull { it.summary.id == caseId }?.let(::caseReply)
        }

    override suspend fun fetchCase(base: String, head: String, caseId: String): ReviewCaseResponse? =
        onRepository { git ->
            val headSide = git.side(head)
            val case = cases(git, headSide, git.changes(git.side(base), headSide)).firstOrNull { it.summary.id == caseId }
                ?: return@onRepository null
            val decl = case.headDecl ?: case.baseDecl
            val changes = if (decl == null) {
                emptyList()
            } else {
                listOf(
                    SymbolChange(
                        owner = decl.owner,
                        name = decl.name,
                        file = case.change.path,
                        head = case.headDecl?.let { ChangeSide(it.startLine, it.endLine, it.signature) },
                        base = case.baseDecl?.let { ChangeSide(it.startLine, it.endLine, it.signature) },
                        symbolId = decl.id,
                        callers = case.mentions.size,
                        findings = findings(case),
                        baseFile = case.change.oldPath,
                    ),
                )
            }
            ReviewCaseResponse(case.summary.id, changes)
        }

    private suspend fun <T> onRepository(block: (GitFolder) -> T): T = withContext(Dispatchers.IO) {
        val path = folder() ?: throw ApiException("NO_WORKSPACE", "Open a folder first.")
        val git = GitFolder.open(path) ?: throw ApiException("NO_REPOSITORY", "This folder is not in a Git repository.")
        git.use(block)
    }

    private fun envelope(git: GitFolder, base: String, head: String, withCases: Boolean): ReviewResponse {
        val baseSide = git.side(base)
        val headSide = git.side(head)
        val changes = git.changes(baseSide, headSide)
        return ReviewResponse(
            repository = "",
            base = ReviewRevision(label(base), baseSide.commit?.name),
            head = ReviewRevision(label(head), headSide.commit?.name),
            changedFiles = changes.map { change ->
                FileChange(
                    path = change.path,
                    oldPath = change.oldPath,
                    status = change.status,
                    added = change.edits.sumOf { it.headLines },
                    removed = change.edits.sumOf { it.baseLines },
                )
            },
            cases = if (withCases) cases(git, headSide, changes).map { it.summary } else emptyList(),
            casesReady = withCases,
        )
    }

    /**
     * The cases of [changes]: one per changed declaration, or one for the file where none changed;
     * a file that is not source with real edits gets none, so the library places it by its kind.
     */
    private fun cases(git: GitFolder, headSide: GitFolder.Side, changes: List<GitFolder.Change>): List<Case> {
        // The source texts on the head side, read once, for the files that name each symbol.
        val sources by lazy {
            git.files(headSide).filter(Declarations::isSource)
                .mapNotNull { path -> git.text(git.read(headSide, path))?.let { path to it } }
        }
        return changes.flatMap { change ->
            val baseDecls = Declarations.parse(change.oldPath ?: change.path, change.baseText.orEmpty())
            val headDecls = Declarations.parse(change.path, change.headText.orEmpty())
            val headChanged = change.edits.flatMap { it.headStart until it.headStart + it.headLines }
            val baseChanged = change.edits.flatMap { it.baseStart until it.baseStart + it.baseLines }
            // Each changed line goes to the innermost declaration around it; "" holds the lines
            // outside every declaration.
            val groups = LinkedHashMap<String, Pair<MutableList<Int>, MutableList<Int>>>()
            headChanged.forEach { line ->
                val key = Declarations.innermost(headDecls, line)?.qualified ?: ""
                groups.getOrPut(key) { mutableListOf<Int>() to mutableListOf() }.first += line
            }
            baseChanged.forEach { line ->
                val key = Declarations.innermost(baseDecls, line)?.qualified ?: ""
                groups.getOrPut(key) { mutableListOf<Int>() to mutableListOf() }.second += line
            }
            if (groups.isEmpty()) groups[""] = mutableListOf<Int>() to mutableListOf()
            groups.mapNotNull { (key, lines) ->
                val headDecl = if (key.isEmpty()) null else headDecls.firstOrNull { it.qualified == key }
                val baseDecl = if (key.isEmpty()) null else baseDecls.firstOrNull { it.qualified == key }
                val name = (headDecl ?: baseDecl)?.name
                val mentions = if (name == null) {
                    emptyList()
                } else {
                    sources.filter { (path, _) -> path != change.path }
                        .mapNotNull { (path, text) ->
                            val index = text.lines().indexOfFirst { Declarations.mentions(it, name) }
                            if (index < 0) null else path to index + 1
                        }
                }
                buildCase(change, key, headDecl, baseDecl, lines.first, lines.second, mentions)
            }
        }
    }

    private fun buildCase(
        change: GitFolder.Change,
        key: String,
        headDecl: Declaration?,
        baseDecl: Declaration?,
        headLines: List<Int>,
        baseLines: List<Int>,
        mentions: List<Pair<String, Int>>,
    ): Case? {
        val headText = change.headText?.lines().orEmpty()
        val baseText = change.baseText?.lines().orEmpty()
        val onlyComments =
            headLines.all { Declarations.isComment(headText.getOrElse(it - 1) { "" }) } &&
                baseLines.all { Declarations.isComment(baseText.getOrElse(it - 1) { "" }) }
        val kind = when {
            onlyComments -> "quiet"
            key.isEmpty() && !Declarations.isSource(change.path) -> return null
            key.isEmpty() && change.status == "added" -> "added"
            key.isEmpty() && change.status == "deleted" -> "removed"
            key.isEmpty() -> "behavior"
            baseDecl == null -> "added"
            headDecl == null -> "removed"
            else -> "behavior"
        }
        val title = when {
            key.isEmpty() -> "${change.path} ${change.status}" + (change.oldPath?.let { " from $it" } ?: "")
            kind == "quiet" -> "Comments or spacing in `$key` (${change.path})"
            kind == "added" -> "`$key` added in ${change.path}"
            kind == "removed" -> "`$key` removed from ${change.path}"
            else -> "`$key` changed in ${change.path}"
        }
        val reasons = buildList {
            if (headLines.isNotEmpty()) add(CaseReason("head lines", span(headLines)))
            if (baseLines.isNotEmpty()) add(CaseReason("base lines", span(baseLines)))
            if (headDecl != null && baseDecl != null && headDecl.signature != baseDecl.signature) {
                add(CaseReason("signature changed", "${baseDecl.signature} → ${headDecl.signature}"))
            }
            if (mentions.isNotEmpty()) add(CaseReason("named in", mentions.joinToString { it.first }))
        }
        val summary = ReviewCaseSummary(
            id = "case-" + digest("${change.path}#$key"),
            kind = kind,
            title = title,
            files = listOfNotNull(change.path, change.oldPath),
            reasons = reasons,
        )
        return Case(summary, change, baseDecl, headDecl, headLines, baseLines, mentions)
    }

    /** What the engine notices on a case: a changed or removed symbol that other files still name. */
    private fun findings(case: Case): List<ReviewFinding> = buildList {
        val named = case.mentions.size
        if (named == 0) return@buildList
        val symbol = (case.headDecl ?: case.baseDecl)?.qualified ?: return@buildList
        if (case.headDecl == null) {
            add(ReviewFinding("REMOVED_STILL_NAMED", "`$symbol` is removed, but $named other file${plural(named)} still ${if (named == 1) "names" else "name"} it"))
        } else if (case.baseDecl != null && case.baseDecl.signature != case.headDecl.signature) {
            add(ReviewFinding("SIGNATURE_CHANGED", "The signature of `$symbol` changed; $named other file${plural(named)} ${if (named == 1) "names" else "name"} it"))
        }
    }

    private fun caseReply(case: Case): ReviewClient.Reply {
        val text = buildString {
            append(case.summary.title).append('.')
            case.headDecl?.let { append(" Now declared at lines ${it.startLine}-${it.endLine}: ${it.signature}") }
            case.baseDecl?.let { append(" Before: lines ${it.startLine}-${it.endLine}: ${it.signature}") }
            if (case.headLines.isNotEmpty()) append(" Changed head lines ${span(case.headLines)}.")
            if (case.baseLines.isNotEmpty()) append(" Changed base lines ${span(case.baseLines)}.")
            if (case.mentions.isNotEmpty()) append(" Named in ${case.mentions.joinToString { it.first }}.")
            findings(case).forEach { append(' ').append(it.title).append('.') }
        }
        val locations = buildList {
            if (case.headLines.isNotEmpty()) {
                add(CodeLocation(case.change.path, case.headLines.min(), case.headLines.max(), "head"))
            }
            if (case.baseLines.isNotEmpty()) {
                add(CodeLocation(case.change.oldPath ?: case.change.path, case.baseLines.min(), case.baseLines.max(), "base"))
            }
            case.mentions.forEach { (path, line) -> add(CodeLocation(path, line, line, "head")) }
        }
        return ReviewClient.Reply(text, locations)
    }

    private fun rangeReply(base: String, head: String, changes: List<GitFolder.Change>, cases: List<Case>): ReviewClient.Reply {
        val added = changes.sumOf { change -> change.edits.sumOf { it.headLines } }
        val removed = changes.sumOf { change -> change.edits.sumOf { it.baseLines } }
        val text = buildString {
            append("${label(base)} → ${label(head)}: ${changes.size} file${plural(changes.size)} changed, +$added −$removed.")
            cases.groupingBy { it.summary.kind }.eachCount().toSortedMap().forEach { (kind, count) ->
                append(" $count $kind case${plural(count)}.")
            }
            cases.filter { it.summary.kind != "quiet" }.take(10).forEach { append("\n- ").append(it.summary.title) }
        }
        val locations = cases.filter { it.headLines.isNotEmpty() }
            .map { CodeLocation(it.change.path, it.headLines.min(), it.headLines.max(), "head") }
        return ReviewClient.Reply(text, locations)
    }

    private fun label(name: String): String = when {
        name == WORKTREE -> "Working tree"
        SHA.matches(name) -> name.take(8)
        else -> name
    }

    private fun span(lines: List<Int>): String =
        if (lines.min() == lines.max()) "${lines.min()}" else "${lines.min()}-${lines.max()}"

    private fun plural(count: Int): String = if (count == 1) "" else "s"

    private fun digest(text: String): String =
        MessageDigest.getInstance("SHA-1").digest(text.toByteArray()).joinToString("") { "%02x".format(it) }.take(10)

    private companion object {
        val SHA = Regex("[0-9a-f]{7,40}")
    }
}
