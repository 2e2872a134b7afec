/*
 * Answers the agent's git_history call by reading history with JGit on the IO dispatcher. execute
 * checks the path and the open folder, then finds the repository at or above the folder. It
 * rewrites the path relative to that repository's work tree and lists up to MAX_COMMITS commits
 * that touched it through describe. When a usable line range is given, it adds blame for each
 * line. A missing argument, a folder outside git or a file with no commits each return a short
 * message instead of history.
 */
package app.review

import dev.langchain4j.model.chat.request.json.JsonObjectSchema
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.eclipse.jgit.api.Git
import org.eclipse.jgit.revwalk.RevCommit
import org.eclipse.jgit.storage.file.FileRepositoryBuilder
import tools.jackson.databind.JsonNode
import java.nio.file.Path
import java.time.Instant

/**
 * The agent's tool that reads why code is as it is: the commits that touched a file, newest first,
 * and for a line range the commit that last changed each line. History is read with JGit from the
 * repository around the folder; [gitOpener] is the host's opener, kept for the toolkit's call.
 */
class GitTool(
    @Suppress("unused") private val gitOpener: GitOpener,
    private val root: () -> Path?,
) : AgentTool {
    override val name = "git_history"
    override val title = "read a file's history"
    override val description =
        "The commits that changed a file, newest first, with their messages; with a line range, who last changed each of those lines and why."
    /**
     * Both line properties are optional; execute traces lines only when both end up non-null and
     * end is not below start.
     */
    override val schema: JsonObjectSchema = JsonObjectSchema.builder()
        .addStringProperty("path", "The file, relative to the folder.")
        .addIntegerProperty("start_line", "With end_line: the first line to trace.")
        .addIntegerProperty("end_line", "The last line to trace.")
        .required("path")
        .build()

    override suspend fun execute(arguments: JsonNode, invocation: ToolInvocation): ToolResponse {
        // One leading slash is dropped so that resolve below treats the path as relative to the
        // folder.
        val path = JsonArguments.stringOrNull(arguments, "path")?.removePrefix("/")
            ?: return BaseTools.missing("a path")
        val folder = root() ?: return BaseTools.noFolder()
        val start = JsonArguments.intOrNull(arguments, "start_line")
        // With only start_line, end takes its value and a single line is traced; with only
        // end_line, start stays null and no blame runs.
        val end = JsonArguments.intOrNull(arguments, "end_line") ?: start
        return withContext(Dispatchers.IO) {
            // findGitDir searches upward from the folder, so a repository whose top sits above the
            // folder is still found; gitDir stays null when none is.
            val builder = FileRepositoryBuilder().findGitDir(folder.toFile())
            if (builder.gitDir == null) return@withContext ToolResponse("The folder is not in a git repository.", summary = "No git")
            builder.build().use { repository ->
                // Paths are relative to the repository's top folder, which may sit above the open folder.
                val top = repository.workTree.toPath().toAbsolutePath().normalize()
                // Example: work tree /r, folder /r/app and path src/A.kt give app/src/A.kt;
                // backslashes become '/' because JGit paths use forward slashes.
                val inRepo = top.relativize(folder.toAbsolutePath().normalize().resolve(path).normalize()).toString().replace('\\', '/')
                Git(repository).use { git ->
                    val commits = git.log().addPath(inRepo).setMaxCount(MAX_COMMITS).call().toList()
                    if (commits.isEmpty()) return@withContext ToolResponse("No commit touches $path.", summary = "No history")
                    val text = buildString {
                        appendLine("$path: the last ${commits.size} commits")
                        commits.forEach { appendLine(describe(it)) }
                        // A reversed range skips blame quietly; the commit list is still returned.
                        if (start != null && end != null && end >= start) {
                            val blame = git.blame().setFilePath(inRepo).call()
                            if (blame != null) {
                                appendLine("Lines $start-$end, last changed by:")
                                // Clamps end to the file's length: range 10-50 on a 30-line file
                                // traces 10-30, and a start past the end prints only the header.
                                val last = minOf(end, blame.resultContents.size())
                                for (line in start..last) {
                                    // Blame indexes lines from 0, hence line - 1; a line with no
                                    // source commit is skipped.
                                    val commit = blame.getSourceCommit(line - 1) ?: continue
                                    appendLine("  $line| ${commit.name.take(8)} ${commit.shortMessage.take(80)} | ${blame.resultContents.getString(line - 1).trim().take(120)}")
                                }
                            }
                        }
                    }.trimEnd()
                    ToolResponse(text, summary = "${commits.size} commits")
                }
            }
        }
    }

    private fun describe(commit: RevCommit): String {
        // commitTime is in epoch seconds; the first ten characters of the ISO instant are its UTC
        // date as yyyy-MM-dd.
        val date = Instant.ofEpochSecond(commit.commitTime.toLong()).toString().take(10)
        // Keeps at most six message lines, each continuation indented under its bullet.
        val message = commit.fullMessage.trim().lines().take(6).joinToString("\n    ")
        return "- ${commit.name.take(8)} $date ${commit.authorIdent.name}: $message"
    }

    private companion object {
        const val MAX_COMMITS = 12
    }
}
