/*
 * Reports a workspace's Git state, asks a chat model for a commit message, and commits and pushes
 * chosen files. Status building is shared: it answers status requests and is rebuilt after every
 * commit or push so the caller sees the new state. Review concerns between a base and a head
 * revision can block a commit or push until the caller acknowledges them. Only the commit and push
 * calls take the shared mutex, so status and message requests can run alongside them.
 */
package app.review

import com.altatix.client.request.CommitRequest
import com.altatix.client.request.PushRequest
import com.altatix.client.response.CommitMessageResponse
import com.altatix.client.response.CommitResultResponse
import com.altatix.client.response.CommitStatusResponse
import com.altatix.client.response.WorkingFileResponse
import com.altatix.codereview.github.GitHubRepo
import com.altatix.codereview.github.GitHubTokens
import dev.langchain4j.data.message.SystemMessage
import dev.langchain4j.data.message.UserMessage
import dev.langchain4j.model.chat.request.ChatRequest
import java.nio.file.Path
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * The commit and push flow behind [CommitClient]. All Git work goes through [GitRepository].
 *
 * Open concerns are re-read at confirm time rather than trusted from the client, and a push
 * that fails after a commit is reported in the response rather than thrown, since the commit
 * already exists.
 */
class CommitService(
    private val workspace: WorkspaceProvider,
    private val reviewClient: ReviewClient,
    private val ai: AiClient,
    private val reviewer: ReviewService,
    private val tokens: GitHubTokens,
    private val concernFinder: OpenConcernFinder,
    private val onDone: () -> Unit,
) : CommitClient {

    /** One commit or push at a time: two are never racing over the same index. */
    private val lock = Mutex()

    /**
     * Having no open folder or no repository is not an error here: both give a response with open
     * set to false, and use closes the repository once the status is built.
     */
    override suspend fun fetchCommitStatus(base: String?, head: String?): CommitStatusResponse =
        withContext(Dispatchers.IO) {
            val path = workspace.currentPath() ?: return@withContext CommitStatusResponse(open = false)
            val git = GitRepository.open(path) ?: return@withContext CommitStatusResponse(open = false)
            git.use { buildStatus(it, path, base, head) }
        }

    private suspend fun buildStatus(
        git: GitRepository,
        path: Path,
        base: String?,
        head: String?,
    ): CommitStatusResponse {
        // A null push target means there is no remote, which sets transport to null and makes the
        // push block reason the no-remote text.
        val target = git.pushTarget()
        val (ahead, behind) = git.aheadBehind()
        val webRepo = GitHubRepo.parse(target?.url)
        val token = webRepo?.let { tokens.findToken(it.host) }
        // The first match wins: a parsed remote with a token found for its host gets HTTPS with
        // the token; an http or https URL without one gets the needs-a-token text; anything else
        // is described as SSH, naming the remote when the URL is null.
        val transport = when {
            target == null -> null
            webRepo != null && token != null -> "HTTPS to ${webRepo.host} with the GitHub token from ${token.source}"
            target.url?.startsWith("http") == true ->
                "HTTPS to ${target.url} (needs a GitHub token to authenticate)"
            else -> "SSH to ${target.url ?: target.remote} with your keys in ~/.ssh and ssh-agent"
        }
        val files = git.changedFiles().map { WorkingFileResponse(it.path, it.status, it.staged) }
        // Concerns are looked up only when both revisions are given; if either is null the list is
        // empty.
        val concerns = if (base != null && head != null) {
            concernFinder.findOpenConcerns(path.toString(), base, head)
        } else {
            emptyList()
        }
        // The order matters: a detached HEAD is reported even without a remote, and being behind
        // is checked last. Being ahead never blocks. For behind = 1 the text reads "1 commit", for
        // behind = 3 "3 commits".
        val block =
            when {
                git.currentBranch() == null -> "HEAD is detached: there is no branch to push."
                target == null -> "This repository has no remote."
                behind > 0 -> "${target.remote}/${target.remoteBranch} has $behind commit" +
                    "${if (behind == 1) "" else "s"} this branch does not. Pull in your " +
                    "terminal first; the app never forces a push."
                else -> null
            }
        return CommitStatusResponse(
            open = true,
            branch = git.currentBranch(),
            upstream = target?.let { "${it.remote}/${it.remoteBranch}" },
            remote = target?.remote,
            remoteUrl = target?.url,
            ahead = ahead,
            behind = behind,
            files = files,
            openConcerns = concerns,
            author = git.authorIdentity(),
            commitBlockReason = git.commitBlockReason(),
            transport = transport,
            pushBlockReason = block,
        )
    }

    /** The model writes the message from the selected files' diffs. */
    override suspend fun fetchCommitMessage(included: List<String>): CommitMessageResponse =
        withContext(Dispatchers.IO) {
            // The AI check comes first, so with AI off an empty selection still gets AI_OFF.
            if (!ai.settings().available) {
                throw AiUnavailableException(
                    "AI_OFF",
                    "AI is off. Choose a model provider in the app's AI settings.",
                )
            }
            if (included.isEmpty()) throw ApiException("COMMIT_NOTHING", "Pick at least one file first.")
            // The whole worktree is compared with HEAD, then buildFileDiffs keeps only the
            // included paths.
            val diff = reviewClient.compare("HEAD", "WORKTREE")
            val fileDiffs = reviewer.buildFileDiffs(
                "HEAD",
                "WORKTREE",
                diff,
                included.toSet(),
            )
            val context = buildString {
                append("Files in this commit: ${included.joinToString()}").append('\n').append('\n')
                // Only rendered hunks count toward the budget; headings and the file list do not.
                // For example, if the first file renders 30,000 characters, the second gets
                // maxChars 10,000; if it uses all of them, used reaches 40,000 and the loop stops
                // before the third.
                var used = 0
                for (file in fileDiffs.values) {
                    // The 40,000 characters are shared by all files: once they are used up, the
                    // later files are named in the list above only.
                    if (used >= 40_000) break
                    append("### ${file.path} (${file.status})").append('\n')
                    val rendered =
                        DiffHunks.renderHunks(file.hunks, file.baseLines, file.headLines, maxChars = 40_000 - used)
                    used += rendered.length
                    append(rendered)
                }
            }
            // The system message holds the commit prompt, and the diff context goes in the user
            // message wrapped by PromptFence.untrusted.
            val response = callModel {
                ai.chat(
                    CHAT_KIND_COMMIT,
                    ChatRequest.builder()
                        .messages(
                            SystemMessage.from(CommitPrompt.prompt()),
                            UserMessage.from(PromptFence.untrusted(context, "diff")),
                        )
                        .build(),
                )
            }
            // A model that wraps the message in a code fence still works.
            val message = response.aiMessage().text().orEmpty()
                .trim()
                .removePrefix("```")
                .removeSuffix("```")
                .trim()
            // Whitespace left after trimming the fences also counts as no message, and is reported
            // with status 502.
            if (message.isBlank()) {
                throw ApiException(
                    "COMMIT_MESSAGE_EMPTY",
                    "The model wrote no message. Try again, or write it yourself.",
                    status = 502,
                )
            }
            CommitMessageResponse(message)
        }

    /**
     * The lock is taken before switching to the IO dispatcher and is held until the result,
     * including the rebuilt status, is ready.
     */
    override suspend fun createCommit(request: CommitRequest): CommitResultResponse = lock.withLock {
        withContext(Dispatchers.IO) {
            val path = workspace.currentPath() ?: throw ApiException("NO_WORKSPACE", "Open a folder first.")
            val git = GitRepository.open(path)
                ?: throw ApiException("NO_REPOSITORY", "This folder is not in a Git repository.")
            git.use {
                // Concerns are checked before committing, so a CONCERNS_OPEN error leaves the
                // repository without a new commit.
                checkConcerns(path, request.base, request.head, request.acknowledged)
                val commitId = it.commit(request.paths, request.message)
                // The commit stands whatever happens now: a failed push is reported, not thrown.
                val (pushed, pushedTo, pushError) = if (request.push) {
                    try {
                        Triple(true, pushWithToken(it), null)
                    } catch (failure: ApiException) {
                        Triple(false, null, failure.message)
                    }
                } else {
                    Triple(false, null, null)
                }
                // The summary is the message's first line, and the status is rebuilt after the
                // commit and any push, so ahead and behind show the new state.
                CommitResultResponse(
                    commitId = commitId,
                    summary = request.message.lineSequence().first(),
                    pushed = pushed,
                    pushedTo = pushedTo,
                    pushError = pushError,
                    status = buildStatus(it, path, request.base, request.head),
                )
            }
        }
    }

    /**
     * Unlike createCommit, a failed push here is thrown to the caller, and commitId is whatever
     * HEAD now points to.
     */
    override suspend fun pushCommit(request: PushRequest): CommitResultResponse = lock.withLock {
        withContext(Dispatchers.IO) {
            val path = workspace.currentPath() ?: throw ApiException("NO_WORKSPACE", "Open a folder first.")
            val git = GitRepository.open(path)
                ?: throw ApiException("NO_REPOSITORY", "This folder is not in a Git repository.")
            git.use {
                checkConcerns(path, request.base, request.head, request.acknowledged)
                val pushedTo = pushWithToken(it)
                CommitResultResponse(
                    commitId = it.headCommitId(),
                    summary = null,
                    pushed = true,
                    pushedTo = pushedTo,
                    pushError = null,
                    status = buildStatus(it, path, request.base, request.head),
                )
            }
        }
    }

    /** Pushes with the host's GitHub token, if there is one, and says where it went. */
    private fun pushWithToken(git: GitRepository): String {
        // The token is looked up the same way buildStatus does; with no parsed remote or no token,
        // push gets a null token value.
        val target = git.pushTarget()
        val webRepo = GitHubRepo.parse(target?.url)
        val token = webRepo?.let { tokens.findToken(it.host) }
        val pushed = git.push(webRepo, token?.value)
        // onDone runs only after push returns without throwing.
        onDone()
        return pushed
    }

    private suspend fun checkConcerns(path: Path, base: String?, head: String?, acknowledged: Boolean) {
        // Acknowledging skips the lookup, and so does a missing base or head.
        if (acknowledged || base == null || head == null) return
        val open = concernFinder.findOpenConcerns(path.toString(), base, head)
        if (open.isNotEmpty()) {
            // Status 409 with a count, for example "1 open concern" or "2 open concerns".
            throw ApiException(
                "CONCERNS_OPEN",
                "The review has ${open.size} open concern${if (open.size == 1) "" else "s"}. " +
                    "Look at them, then confirm to go ahead.",
                status = 409,
            )
        }
    }

    private companion object {
        /**
         * Label passed to ai.chat with every commit-message request.
         */
        private const val CHAT_KIND_COMMIT = "commit-message"
    }
}
