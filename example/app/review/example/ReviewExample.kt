// The caller's part, in one short program: opens a git folder, creates the toolkit over it with the
// stand-ins from stubs/, and prints what a few facade calls return for a range of that folder.
package app.review.example

import app.review.ReviewToolkit
import app.review.standin.GitReviewEngine
import app.review.standin.GitWorkspace
import app.review.standin.JGitOpener
import app.review.standin.StandInAiClient
import com.altatix.client.Json
import java.nio.file.Files
import java.nio.file.Path
import kotlinx.coroutines.runBlocking

/**
 * Usage: ReviewExample <git folder> [base] [head] [--github <address of the GitHub stand-in>]
 * The range defaults to HEAD~1..WORKTREE (the working tree).
 */
fun main(args: Array<String>) = runBlocking {
    // The value after --github, or null when the flag is absent or is the last argument.
    val github = args.indexOf("--github").takeIf { it >= 0 }?.let { args.getOrNull(it + 1) }
    // The flag and its value are dropped only when a value was found, so "repo main --github X
    // dev" leaves repo, main, dev.
    val plain = args.filterIndexed { i, _ -> github == null || (args[i] != "--github" && args.getOrNull(i - 1) != "--github") }
    // Made absolute and normalized; with no positional argument the program stops with an error.
    val folder = Path.of(plain.firstOrNull() ?: error("Give a git folder.")).toAbsolutePath().normalize()
    val base = plain.getOrNull(1) ?: "HEAD~1"
    val head = plain.getOrNull(2) ?: "WORKTREE"

    // Kept in its own value because the first section calls it directly, outside the toolkit.
    val engine = GitReviewEngine(folder)
    // A fresh temporary data folder each run; the GitHub setting is passed only when --github was
    // given.
    val toolkit = ReviewToolkit.create(
        dataDir = Files.createTempDirectory("review-toolkit"),
        workspace = GitWorkspace(folder),
        reviewClient = engine,
        gitOpener = JGitOpener(),
        aiClient = StandInAiClient(),
        logger = null,
        env = github?.let { mapOf(ReviewToolkit.GITHUB_API_SETTING to it) } ?: emptyMap(),
    )
    fun show(title: String, value: Any?) =
        println("== $title\n" + Json.mapper.writerWithDefaultPrettyPrinter().writeValueAsString(value))

    show("Review envelope $base..$head", engine.fetchReview(base, head))
    show("Commit-panel status", toolkit.commits.fetchCommitStatus(base, head))
    show("Change briefing", toolkit.briefings.fetchBriefing(base, head))
    show("Static analysis", toolkit.analysis.fetchStaticAnalysis(base, head))
    // Asked only when an address was given, since otherwise no GitHub setting reaches the toolkit.
    if (github != null) show("GitHub connection", toolkit.core.fetchStatus())
}
