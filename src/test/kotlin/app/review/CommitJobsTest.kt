package app.review

import app.review.standin.GitReviewEngine
import app.review.standin.GitWorkspace
import app.review.standin.JGitOpener
import app.review.standin.StandInAiClient
import com.altatix.client.request.CommitRequest
import com.altatix.client.request.DraftCommentAddRequest
import com.altatix.client.request.PushRequest
import com.altatix.client.response.WorkingFileResponse
import dev.langchain4j.data.message.AiMessage
import dev.langchain4j.data.message.UserMessage
import dev.langchain4j.model.chat.request.ChatRequest
import dev.langchain4j.model.chat.response.ChatResponse
import java.nio.file.Files
import java.nio.file.Path
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import org.eclipse.jgit.api.Git
import org.eclipse.jgit.lib.Constants
import org.eclipse.jgit.transport.URIish
import org.eclipse.jgit.treewalk.TreeWalk
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

/** The commit panel's jobs through [CommitClient]: status, AI message, commit (and push), push. */
class CommitJobsTest : ToolkitTest() {

    /** The AI stand-in, keeping the user prompt of the last chat call. */
    private val recorder = object : AiClient by StandInAiClient() {
        // Null until the first chat call; each call overwrites it, so tests read the prompt of the
        // latest call. single() requires the request to hold exactly one user message.
        var prompt: String? = null
        /** Rewrites the stand-in's reply text, as a model might word it. */
        var reword: (String) -> String = { it }
        override suspend fun chat(kind: String, request: ChatRequest): ChatResponse {
            prompt = request.messages().filterIsInstance<UserMessage>().single().singleText()
            val reply = StandInAiClient().chat(kind, request)
            return ChatResponse.builder().aiMessage(AiMessage.from(reword(reply.aiMessage().text()))).build()
        }
    }
    /**
     * Replaces the base class's client, so the shared toolkit and commitsAt's default both talk to
     * recorder.
     */
    override val ai: AiClient get() = recorder

    private val commits get() = toolkit.commits

    /**
     * The bare remote's folder, also used as its file URI when the remote is added and when it is
     * cloned.
     */
    private val bareDir get() = tmp.resolve("remote.git")

    /** A bare repository on disk as `origin`; with [publish], main is pushed there and tracked. */
    private fun addRemote(publish: Boolean): Git {
        // The initial branch is main, so pushing main fills refs/heads/main, which remoteMain
        // reads.
        val bare = Git.init().setBare(true).setInitialBranch("main").setDirectory(bareDir.toFile()).call()
        // The remote URL is the folder's file URI, which status later reports as remoteUrl.
        repo.git.remoteAdd().setName("origin").setUri(URIish(bareDir.toUri().toString())).call()
        if (publish) {
            repo.git.push().setRemote("origin").add("main").call()
            // Writing branch.main.remote and branch.main.merge makes main track origin/main.
            // Without this the status upstream is null, as the blocking test shows.
            repo.git.repository.config.apply {
                setString("branch", "main", "remote", "origin")
                setString("branch", "main", "merge", "refs/heads/main")
                save()
            }
        }
        return bare
    }

    /** The commit jobs of a toolkit opened at [folder]. */
    private fun commitsAt(folder: Path, aiClient: AiClient = ai, env: Map<String, String> = this.env): CommitClient =
        ReviewToolkit.create(
            dataDir = tmp.resolve("data-" + folder.fileName),
            workspace = GitWorkspace(folder),
            reviewClient = GitReviewEngine(folder),
            gitOpener = JGitOpener(),
            aiClient = aiClient,
            logger = null,
            env = env,
        ).commits

    /**
     * Null when the remote has no main yet.
     */
    private fun remoteMain(bare: Git): String? = bare.repository.resolve("refs/heads/main")?.name

    private fun head(): String = repo.git.repository.resolve(Constants.HEAD).name

    /**
     * Lists every file in the commit's tree recursively as a repository-relative path, e.g.
     * "app/y.txt", not only the files the commit changed.
     */
    private fun filesAt(commit: String): Set<String> = buildSet {
        val repository = repo.git.repository
        TreeWalk(repository).use { walk ->
            walk.addTree(repository.parseCommit(repository.resolve(commit)).tree)
            walk.isRecursive = true
            while (walk.next()) add(walk.pathString)
        }
    }

    /**
     * assertThrows takes a plain lambda, so the suspend block runs under runBlocking inside it;
     * the caught ApiException is returned so tests can read its code and status.
     */
    private fun apiError(block: suspend () -> Unit): ApiException = assertThrows<ApiException> { runBlocking { block() } }

    private val greet = "class Greeter {\n    fun greet() = \"hi\"\n}\n"

    @Test
    fun `status reports branch, upstream, counts, working files, author and the range's open concerns`(): Unit = runBlocking {
        repo.write("a.kt", greet)
        val first = repo.commit("first")
        addRemote(publish = true)
        val second = repo.write("a.kt", greet.replace("hi", "hello")).commit("second")
        repo.write("a.kt", greet.replace("hi", "hey")).write("b.txt", "new\n").write("c.txt", "staged\n")
        repo.git.add().addFilepattern("c.txt").call()

        // The range first..second is what the open concerns are looked up in.
        val status = commits.fetchCommitStatus(first, second)

        assertTrue(status.open)
        assertEquals("main", status.branch)
        assertEquals("origin/main", status.upstream)
        assertEquals(bareDir.toUri().toString(), status.remoteUrl)
        assertEquals(1 to 0, status.ahead to status.behind)
        assertEquals(
            listOf(
                WorkingFileResponse("a.kt", "modified", false),
                WorkingFileResponse("b.txt", "untracked", false),
                WorkingFileResponse("c.txt", "added", true),
            ),
            status.files,
        )
        assertEquals("Test Author <author@example.com>", status.author)
        assertNull(status.commitBlockReason)
        assertNull(status.pushBlockReason)
        // The changed method of first..second is a behaviour case nobody has reviewed.
        assertEquals(listOf("case"), status.openConcerns.map { it.kind })
        assertTrue("greet" in status.openConcerns.single().title)
        // Without a range there are no concerns to look up.
        assertEquals(emptyList(), commits.fetchCommitStatus(null, null).openConcerns)
    }

    @Test
    fun `status blocks push without a remote, commit when signing, and both on a detached head`(): Unit = runBlocking {
        val first = repo.write("a.txt", "a\n").commit("first")
        repo.write("a.txt", "b\n").commit("second")
        commits.fetchCommitStatus(null, null).let {
            assertNull(it.upstream)
            // Without an upstream, ahead counts the commits no remote-tracking ref holds.
            assertEquals(2 to 0, it.ahead to it.behind)
            assertNull(it.commitBlockReason)
            assertEquals("This repository has no remote.", it.pushBlockReason)
        }

        // With commit.gpgsign set, commits are blocked, and the reason names that setting.
        repo.git.repository.config.apply { setBoolean("commit", null, "gpgsign", true); save() }
        assertTrue("commit.gpgsign" in commits.fetchCommitStatus(null, null).commitBlockReason.orEmpty())

        // Checking out a sha detaches HEAD, which blocks both commit and push and is enforced
        // again by createCommit.
        repo.git.checkout().setName(first).call()
        val detached = commits.fetchCommitStatus(null, null)
        assertNull(detached.branch)
        assertTrue(detached.commitBlockReason.orEmpty().startsWith("HEAD is detached"))
        assertTrue(detached.pushBlockReason.orEmpty().startsWith("HEAD is detached"))
        assertEquals("COMMIT_BLOCKED", apiError { commits.createCommit(CommitRequest(listOf("a.txt"), "x")) }.code)
    }

    @Test
    fun `status names the transport a push would take`(): Unit = runBlocking {
        repo.write("a.txt", "a\n").commit("first")
        // Only the environment differs from the shared toolkit, so the transport text can name the
        // token's variable.
        val withToken = commitsAt(repo.root, env = mapOf("GITHUB_TOKEN" to "t0ken"))
        // Rewrites origin's URL in the config and reads the transport back; this config entry
        // alone is enough for the remote to exist.
        suspend fun transportFor(url: String): String? {
            repo.git.repository.config.apply { setString("remote", "origin", "url", url); save() }
            return withToken.fetchCommitStatus(null, null).transport
        }
        assertEquals("HTTPS to github.com with the GitHub token from GITHUB_TOKEN", transportFor("https://github.com/o/r.git"))
        assertEquals(
            "HTTPS to https://git.example.com/r.git (needs a GitHub token to authenticate)",
            transportFor("https://git.example.com/r.git"),
        )
        // The scp-like form is reported as SSH, with the address as written.
        assertTrue(transportFor("git@git.example.com:o/r.git").orEmpty().startsWith("SSH to git@git.example.com:o/r.git"))
    }

    @Test
    fun `commit message is written from the listed files' diffs`(): Unit = runBlocking {
        repo.write("a.kt", (1..12).joinToString("") { "line $it\n" }).write("c.txt", "c\n").commit("first")
        repo.write("a.kt", (1..12).joinToString("") { if (it == 2 || it == 11) "LINE $it\n" else "line $it\n" })
            .write("b.kt", "fun b() = 1\n")
            .write("c.txt", "changed\n")

        // Only a.kt and b.kt are passed, so only their diffs may reach the model.
        val message = commits.fetchCommitMessage(listOf("a.kt", "b.kt")).message

        assertEquals(
            "Update a.kt and b.kt\n\n" +
                "- a.kt: 2 lines added, 2 removed, starting at `LINE 2`\n" +
                "- b.kt: 1 lines added, 0 removed, starting at `fun b() = 1`",
            message,
        )
        // The diff the model reads: edits far apart make two hunks with three lines of context.
        val prompt = recorder.prompt.orEmpty()
        assertTrue(
            "### a.kt (modified)\n" +
                "@@ hunk 1 · base 1-5 → head 1-5 @@\n" +
                "  h1 line 1\n- b2 line 2\n+ h2 LINE 2\n  h3 line 3\n  h4 line 4\n  h5 line 5\n" +
                "@@ hunk 2 · base 8-13 → head 8-13 @@\n" +
                "  h8 line 8\n  h9 line 9\n  h10 line 10\n- b11 line 11\n+ h11 LINE 11\n  h12 line 12\n  h13 \n" +
                "### b.kt (added)\n" in prompt,
            prompt,
        )
        assertFalse("c.txt" in prompt)
    }

    @Test
    fun `commit message is refused with AI off, even for no files, and for an empty list`(): Unit = runBlocking {
        repo.write("a.txt", "a\n").commit("first")
        val aiOff = commitsAt(repo.root, StandInAiClient(available = false))
        val off = assertThrows<AiUnavailableException> { runBlocking { aiOff.fetchCommitMessage(emptyList()) } }
        assertEquals("AI_OFF", off.code)
        assertEquals("COMMIT_NOTHING", apiError { commits.fetchCommitMessage(emptyList()) }.code)
    }

    @Test
    fun `the diff shown to the model stops after 40,000 characters`(): Unit = runBlocking {
        repo.write("a.txt", (1..300).joinToString("") { "line $it\n" }).write("b.txt", "b\n").commit("first")
        val long = "x".repeat(500)
        repo.write("a.txt", (1..300).joinToString("") { if (it <= 100 || it > 200) "$long $it\n" else "line $it\n" })
            .write("b.txt", "b2\n")

        commits.fetchCommitMessage(listOf("a.txt", "b.txt"))

        val prompt = recorder.prompt.orEmpty()
        assertTrue("@@ hunk 1 ·" in prompt && "\n… (cut)\n" in prompt)
        assertFalse("@@ hunk 2 ·" in prompt || "### b.txt" in prompt)
        // The file left out of the diff is still named.
        assertTrue("Files in this commit: a.txt, b.txt" in prompt)
    }

    @Test
    fun `a fenced reply is unwrapped and a blank one refused`(): Unit = runBlocking {
        repo.write("a.txt", "a\n").commit("first")
        repo.write("a.txt", "b\n")
        recorder.reword = { "```\n$it\n```" }
        assertEquals("Update a.txt", commits.fetchCommitMessage(listOf("a.txt")).message.lines().first())
        // A reply that is only fence marks and spaces leaves nothing after unwrapping.
        recorder.reword = { " ``` \n```" }
        val blank = apiError { commits.fetchCommitMessage(listOf("a.txt")) }
        // An empty message counts as a bad reply from the model, so the job answers 502.
        assertEquals("COMMIT_MESSAGE_EMPTY" to 502, blank.code to blank.status)
    }

    @Test
    fun `a folder outside git has a closed panel and refuses commits and pushes`(): Unit = runBlocking {
        // A folder with no git repository above it.
        val plain = Files.createDirectories(tmp.resolve("plain"))
        val outside = commitsAt(plain)
        assertFalse(outside.fetchCommitStatus(null, null).open)
        assertEquals("NO_REPOSITORY", apiError { outside.createCommit(CommitRequest(listOf("a.txt"), "x")) }.code)
        assertEquals("NO_REPOSITORY", apiError { outside.pushCommit(PushRequest()) }.code)
    }

    @Test
    fun `commit with push takes only the picked paths and publishes them, recording the upstream`(): Unit = runBlocking {
        repo.write("a.txt", "a\n").write("d.txt", "d\n").commit("first")
        val bare = addRemote(publish = false)
        repo.write("a.txt", "a2\n").write("b.txt", "b\n").write("c.txt", "other\n")
        Files.delete(repo.root.resolve("d.txt"))
        repo.git.add().addFilepattern("c.txt").call()

        // The request lists b.txt twice and lists d.txt, which was deleted on disk. c.txt is
        // staged but not listed, so it must stay out of the commit.
        val result = commits.createCommit(
            CommitRequest(listOf("a.txt", "b.txt", "d.txt", "b.txt"), "Change a, b and d\n\nWhy.\n", push = true),
        )

        assertEquals(head(), result.commitId)
        assertEquals("Change a, b and d", result.summary)
        assertTrue(result.pushed)
        assertEquals("origin/main", result.pushedTo)
        assertNull(result.pushError)
        // The remote's main now points at the new commit, so the push happened.
        assertEquals(result.commitId, remoteMain(bare))
        // The tree holds a.txt and b.txt; d.txt is gone and c.txt was never added.
        assertEquals(setOf("a.txt", "b.txt"), filesAt(result.commitId!!))
        // The file staged beforehand but not picked stays staged, out of the commit.
        assertEquals(listOf(WorkingFileResponse("c.txt", "added", true)), result.status.files)
        assertEquals("origin/main", result.status.upstream)
        // Right after the push, the branch and origin/main hold the same commits.
        assertEquals(0 to 0, result.status.ahead to result.status.behind)
        // The push records the upstream in the branch config.
        assertEquals("refs/heads/main", repo.git.repository.config.getString("branch", "main", "merge"))
    }

    @Test
    fun `a staged deletion whose file is kept on disk is committed as a deletion`(): Unit = runBlocking {
        repo.write("a.txt", "a\n").write("old.txt", "o\n").commit("first")
        // Removes old.txt from the index only; the file stays on disk.
        repo.git.rm().setCached(true).addFilepattern("old.txt").call()
        val result = commits.createCommit(CommitRequest(listOf("old.txt"), "Stop tracking old.txt"))
        assertEquals(setOf("a.txt"), filesAt(result.commitId!!))
        // Once the deletion is committed, the file left on disk shows as untracked.
        assertEquals(listOf(WorkingFileResponse("old.txt", "untracked", false)), result.status.files)
    }

    @Test
    fun `commit is refused for open concerns unless acknowledged, and for stale paths`(): Unit = runBlocking {
        val first = repo.write("notes.txt", "one\ntwo\n").commit("first")
        repo.write("notes.txt", "one\n2\n")
        // A drafted concern on the range is an open concern of the commit panel.
        toolkit.drafts.addDraftComment(DraftCommentAddRequest(first, "WORKTREE", "notes.txt", line = 2, body = "Why a digit?\nMore."))
        val concern = commits.fetchCommitStatus(first, "WORKTREE").openConcerns.single()
        assertEquals(listOf("comment", "Why a digit?", "notes.txt", "2"), listOf(concern.kind, concern.title, concern.file, "${concern.line}"))
        // The request carries the range, so the job can look up that range's concerns before it
        // commits.
        val request = CommitRequest(listOf("notes.txt"), "Use a digit", base = first, head = "WORKTREE")

        val concerns = apiError { commits.createCommit(request) }
        assertEquals("CONCERNS_OPEN" to 409, concerns.code to concerns.status)
        // A refused commit leaves HEAD at first.
        assertEquals(first, head())

        // nope.txt is not among the changed files, so the request is stale even though the
        // concerns are acknowledged.
        val stale = apiError { commits.createCommit(request.copy(paths = listOf("notes.txt", "nope.txt"), acknowledged = true)) }
        assertEquals("COMMIT_STALE" to 409, stale.code to stale.status)
        assertEquals(first, head())

        // Acknowledging with only current paths lets the commit through; no push was asked for.
        val result = commits.createCommit(request.copy(acknowledged = true))
        assertEquals(head(), result.commitId)
        assertFalse(result.pushed)
        assertEquals(emptyList(), result.status.files)
    }

    @Test
    fun `a folder inside the repository sees and commits only its own files`(): Unit = runBlocking {
        repo.write("app/x.txt", "x\n").write("top.txt", "t\n").commit("first")
        repo.write("app/x.txt", "x2\n").write("app/y.txt", "y\n").write("top.txt", "t2\n")
        // A toolkit opened at the app subfolder sees paths relative to that folder, so top.txt is
        // outside it.
        val inner = commitsAt(repo.root.resolve("app"))
        assertEquals(listOf("x.txt", "y.txt"), inner.fetchCommitStatus(null, null).files.map { it.path })
        assertEquals("COMMIT_STALE", apiError { inner.createCommit(CommitRequest(listOf("top.txt"), "Top")) }.code)

        Files.delete(repo.root.resolve("app/x.txt"))
        // x.txt was deleted and y.txt is new; both are committed from inside app, and top.txt's
        // edit is left out.
        val result = inner.createCommit(CommitRequest(listOf("x.txt", "y.txt"), "Replace x by y"))
        // top.txt is in the tree because it was in the first commit, not because this commit
        // changed it.
        assertEquals(setOf("app/y.txt", "top.txt"), filesAt(result.commitId!!))
        assertEquals(emptyList(), result.status.files)
        // The repository-level panel still lists the modified top.txt.
        assertEquals(listOf("top.txt"), commits.fetchCommitStatus(null, null).files.map { it.path })
    }

    @Test
    fun `a hook that refuses the commit is reported with its output`(): Unit = runBlocking {
        repo.write("a.txt", "a\n").commit("first")
        val hook = repo.root.resolve(".git/hooks/pre-commit")
        Files.createDirectories(hook.parent)
        // The hook prints to stderr and exits 1, which refuses the commit.
        Files.writeString(hook, "#!/bin/sh\necho 'lint failed: a.txt' >&2\nexit 1\n")
        hook.toFile().setExecutable(true)
        repo.write("a.txt", "b\n")

        val error = apiError { commits.createCommit(CommitRequest(listOf("a.txt"), "Change a")) }
        assertEquals("COMMIT_HOOK", error.code)
        // The hook's stderr output is carried into the error message.
        assertTrue("lint failed: a.txt" in error.message, error.message)
    }

    @Test
    fun `push publishes the branch's commits`(): Unit = runBlocking {
        repo.write("a.txt", "a\n").commit("first")
        // The first commit is published and main tracks origin/main; second is then made locally
        // only.
        val bare = addRemote(publish = true)
        val second = repo.write("a.txt", "b\n").commit("second")

        val result = commits.pushCommit(PushRequest())

        assertTrue(result.pushed)
        assertEquals(second, result.commitId)
        assertEquals("origin/main", result.pushedTo)
        assertEquals(second, remoteMain(bare))
        // After the push, main and origin/main hold the same commits.
        assertEquals(0 to 0, result.status.ahead to result.status.behind)
    }

    @Test
    fun `a remote with commits the branch lacks rejects the push and blocks it in the status`(): Unit = runBlocking {
        repo.write("a.txt", "a\n").commit("first")
        val bare = addRemote(publish = true)
        // A second clone pushes a commit to the remote that the local main does not have.
        val other = Git.cloneRepository().setURI(bareDir.toUri().toString()).setDirectory(tmp.resolve("other").toFile()).call()
        Files.writeString(tmp.resolve("other/o.txt"), "o\n")
        other.add().addFilepattern("o.txt").call()
        val theirs = other.commit().setMessage("theirs").setAuthor("Other", "o@example.com").call().name
        other.push().call()
        other.close()

        // Committing with push keeps the commit and reports the rejected push.
        repo.write("a.txt", "mine\n")
        // The commit is made locally even though its push is turned down.
        val result = commits.createCommit(CommitRequest(listOf("a.txt"), "Mine", push = true))
        assertEquals(head(), result.commitId)
        assertFalse(result.pushed)
        assertTrue("never forces" in result.pushError.orEmpty(), result.pushError)

        // Fetching updates origin/main, so status can count the remote's extra commit.
        repo.git.fetch().setRemote("origin").call()
        val status = commits.fetchCommitStatus(null, null)
        // One local commit and one remote commit that the other side lacks give 1 ahead and 1
        // behind.
        assertEquals(1 to 1, status.ahead to status.behind)
        assertTrue(status.pushBlockReason.orEmpty().startsWith("origin/main has 1 commit this branch does not"))

        // A later push is refused with 409, and the remote keeps the other clone's commit.
        val rejected = apiError { commits.pushCommit(PushRequest()) }
        assertEquals("PUSH_REJECTED" to 409, rejected.code to rejected.status)
        assertEquals(theirs, remoteMain(bare))
    }
}
