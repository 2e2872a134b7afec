package app.review

import app.review.standin.GitReviewEngine
import app.review.standin.GitWorkspace
import app.review.standin.JGitOpener
import app.review.standin.StandInAiClient
import java.nio.file.Files
import java.nio.file.Path
import org.eclipse.jgit.api.Git
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.io.TempDir

/** A small git repository in a folder, written and committed by a test. */
class TestRepo(val root: Path) : AutoCloseable {
    val git: Git = Git.init().setDirectory(root.toFile()).setInitialBranch("main").call().also {
        it.repository.config.apply {
            setString("user", null, "name", "Test Author")
            setString("user", null, "email", "author@example.com")
            setBoolean("commit", null, "gpgsign", false)
            save()
        }
    }

    fun write(path: String, text: String): TestRepo = apply {
        val file = root.resolve(path)
        Files.createDirectories(file.parent)
        Files.writeString(file, text)
    }

    /** Stages every change, deletions included, commits, and returns the new commit's id. */
    fun commit(message: String): String {
        git.add().addFilepattern(".").call()
        git.add().addFilepattern(".").setUpdate(true).call()
        return git.commit().setMessage(message).call().name
    }

    override fun close() = git.close()
}

/**
 * Builds the toolkit the way its users do, through [ReviewToolkit.create], over a repository the test
 * writes, with the stand-ins from stubs/.
 */
abstract class ToolkitTest {
    @TempDir
    lateinit var tmp: Path

    val repo: TestRepo by lazy { TestRepo(tmp.resolve("repo").also(Files::createDirectories)) }

    open val ai: AiClient by lazy { StandInAiClient() }

    open val env: Map<String, String> = emptyMap()

    val toolkit: ReviewToolkit by lazy {
        ReviewToolkit.create(
            dataDir = tmp.resolve("data"),
            workspace = GitWorkspace(repo.root),
            reviewClient = GitReviewEngine(repo.root),
            gitOpener = JGitOpener(),
            aiClient = ai,
            logger = null,
            env = env,
        )
    }

    @AfterEach
    fun closeRepo() = repo.close()
}
