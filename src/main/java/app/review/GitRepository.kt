package app.review

import com.altatix.codereview.git.PushTarget
import com.altatix.codereview.git.WorkingFile
import com.altatix.codereview.github.GitHubRepo

import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.nio.file.Path

import org.eclipse.jgit.api.Git
import org.eclipse.jgit.api.errors.AbortedByHookException
import org.eclipse.jgit.api.errors.GitAPIException
import org.eclipse.jgit.api.errors.TransportException
import org.eclipse.jgit.lib.BranchTrackingStatus
import org.eclipse.jgit.lib.ConfigConstants
import org.eclipse.jgit.lib.Constants
import org.eclipse.jgit.lib.ObjectId
import org.eclipse.jgit.lib.RefUpdate
import org.eclipse.jgit.lib.Repository
import org.eclipse.jgit.lib.RepositoryState
import org.eclipse.jgit.revwalk.RevWalk
import org.eclipse.jgit.revwalk.filter.RevFilter
import org.eclipse.jgit.storage.file.FileRepositoryBuilder
import org.eclipse.jgit.transport.CredentialsProvider
import org.eclipse.jgit.transport.RefSpec
import org.eclipse.jgit.transport.RemoteRefUpdate
import org.eclipse.jgit.transport.UsernamePasswordCredentialsProvider

/**
 * Wraps a JGit repository to read the worktree status, create a commit, and push or fetch,
 * so callers deal in plain values, not `Git`/`Status` objects.
 *
 * Obtained from [open]; the caller closes it.
 */
class GitRepository private constructor(
    private val repository: Repository,
    private val pathPrefix: String,
) : AutoCloseable {

    private val git: Git = Git.wrap(repository)

    /** The name of the checked-out branch, or `null` when HEAD is detached or unborn. */
    fun currentBranch(): String? =
        runCatching { repository.fullBranch }.getOrNull()
            ?.takeIf { it.startsWith("refs/heads/") }
            ?.removePrefix("refs/heads/")

    /** The object id HEAD resolves to, or `null` for a repository with no commits yet (unborn). */
    fun headCommitId(): String? = runCatching { repository.resolve(Constants.HEAD)?.name() }.getOrNull()

    /** True when [commitId] is an object this repository already has. */
    fun commitExists(commitId: String): Boolean = runCatching {
        // Any object that is not a commit, an unknown id, or a malformed id string throws, and
        // each case becomes false.
        RevWalk(repository).use { walk -> walk.parseCommit(ObjectId.fromString(commitId)) }
        true
    }.getOrDefault(false)

    /** The most recent common ancestor of two objects, or `null` when they share no history. */
    fun mergeBase(left: String, right: String): String? = runCatching {
        RevWalk(repository).use { walk ->
            walk.revFilter = RevFilter.MERGE_BASE
            walk.markStart(walk.parseCommit(ObjectId.fromString(left)))
            walk.markStart(walk.parseCommit(ObjectId.fromString(right)))
            // With MERGE_BASE, the first commit the walk yields is the merge base. A malformed id
            // or an unknown commit also ends in null through runCatching.
            walk.next()?.name()
        }
    }.getOrNull()

    /** Files that differ from HEAD, staged and unstaged, untracked included. */
    fun changedFiles(): List<WorkingFile> {
        val status = git.status().call()
        val files = LinkedHashMap<String, WorkingFile>()

        fun add(paths: Set<String>, status: String, staged: Boolean) {
            for (filePath in paths) {
                // Paths outside the opened folder are dropped.
                val relative = stripPrefix(filePath) ?: continue
                // putIfAbsent keeps the first entry, and the staged sets are added first. A file
                // that is both staged and modified in the worktree is therefore reported as
                // staged.
                files.putIfAbsent(relative, WorkingFile(relative, status, staged))
            }
        }

        // Added, changed and removed paths are already in the index; everything else counts as unstaged.
        add(status.added, "added", staged = true)
        add(status.changed, "modified", staged = true)
        add(status.removed, "deleted", staged = true)
        add(status.modified, "modified", staged = false)
        add(status.missing, "deleted", staged = false)
        add(status.untracked, "untracked", staged = false)

        // The final order is by path, and insertion order is not kept.
        return files.values.sortedWith(PathComparator())
    }

    /**
     * The identity from `git config` as `user.name <user.email>`, or `null` when either is not
     * configured.
     */
    fun authorIdentity(): String? {
        val config = repository.config
        val name = config.getString(ConfigConstants.CONFIG_USER_SECTION, null, ConfigConstants.CONFIG_KEY_NAME)
            ?.trim()
        val email = config.getString(ConfigConstants.CONFIG_USER_SECTION, null, ConfigConstants.CONFIG_KEY_EMAIL)
            ?.trim()
        // A value that is blank after trimming counts as unset.
        return if (name.isNullOrEmpty() || email.isNullOrEmpty()) null else "$name <$email>"
    }

    /**
     * The reason a commit cannot run, or `null` when it can. Checked before anything is staged.
     */
    fun commitBlockReason(): String? = when {
        currentBranch() == null ->
            "HEAD is detached. Check out a branch first, so the commit is not left behind."
        authorIdentity() == null ->
            "Git has no user.name and user.email. Set them (git config --global user.name …) " +
                "and refresh."
        // An unset commit.gpgsign reads as false.
        repository.config.getBoolean(ConfigConstants.CONFIG_COMMIT_SECTION, null, "gpgsign", false) ->
            "This repository signs its commits (commit.gpgsign). The app cannot sign yet: commit " +
                "from your terminal, then push from here."
        // SAFE is the only state that lets a commit proceed.
        repository.repositoryState != RepositoryState.SAFE ->
            "A merge, rebase or cherry-pick is in progress (${repository.repositoryState.description}). " +
                "Finish it first."
        else -> null
    }

    /**
     * Stages exactly [paths] and commits them with [message].
     *
     * A picked path that still exists in the worktree is added to the index; one that is gone, or
     * whose deletion is staged, is removed from it. Hook output is captured and reported when a
     * hook refuses the commit.
     *
     * @param paths worktree paths relative to the opened folder, as listed in [WorkingFile.path].
     * @return the id of the new commit.
     */
    fun commit(paths: List<String>, message: String): String {
        // Runs before any staging, so a blocked commit leaves the index untouched.
        commitBlockReason()?.let { throw ApiException("COMMIT_BLOCKED", it, status = 409) }
        if (message.isBlank()) {
            throw ApiException("COMMIT_MESSAGE_EMPTY", "Write a commit message first.")
        }
        val changed = changedFiles().associateBy { it.path }
        // Duplicates are dropped so a path picked twice is staged once, and the empty check sees
        // the deduplicated list.
        val chosen = paths.distinct()
        if (chosen.isEmpty()) {
            throw ApiException("COMMIT_NOTHING", "Pick at least one file to commit.")
        }
        // Only paths in the current changed list are accepted. The first path outside it stops the
        // commit before anything is staged.
        val stale = chosen.firstOrNull { it !in changed }
        if (stale != null) {
            throw ApiException(
                "COMMIT_STALE",
                "$stale no longer differs from HEAD. Refresh and pick again.",
                status = 409,
            )
        }

        val worktree = repository.workTree
        val repoPaths = chosen.map { pathPrefix + it }
        // A picked path that is listed as deleted, or is missing from disk, counts as removed, so a
        // staged deletion whose file is kept on disk stays a deletion. The file is resolved from
        // the worktree root plus the prefix, because the picked paths are relative to the opened
        // folder.
        val removed = chosen.filter {
            changed.getValue(it).status == "deleted" ||
                !java.nio.file.Files.exists(worktree.toPath().resolve(pathPrefix + it))
        }
        val removedRepoPaths = removed.map { pathPrefix + it }
        val updated = repoPaths - removedRepoPaths.toSet()

        if (updated.isNotEmpty()) {
            git.add().apply { updated.forEach(::addFilepattern) }.call()
        }
        if (removedRepoPaths.isNotEmpty()) {
            // setCached(true) drops only the index entry, so a file kept on disk stays there.
            git.rm().setCached(true).apply { removedRepoPaths.forEach(::addFilepattern) }.call()
        }

        // If the index holds staged changes beyond the picked files, committing it whole would take
        // them in too, so the commit is then restricted to the picked paths.
        val status = git.status().call()
        val committable = status.added + status.changed + status.removed
        // True only when something staged lies outside the picked repo paths. For example, picking
        // a.txt while b.txt is also staged gives true.
        val restricted = committable.any { it !in repoPaths }

        val output = ByteArrayOutputStream()
        return try {
            git.commit()
                .setMessage(message.trim() + "\n")
                .apply {
                    // Restricts the commit to the picked paths, so entries staged earlier for
                    // other files stay out of this commit.
                    if (restricted) repoPaths.forEach(::setOnly)
                }
                .setHookOutputStream(PrintStream(output, true))
                .setHookErrorStream(PrintStream(output, true))
                .call()
                .name()
        } catch (error: AbortedByHookException) {
            // Prefers the hook's stderr from the exception and otherwise falls back to the
            // captured output, which holds both streams.
            val detail = error.hookStdErr?.takeIf(String::isNotBlank) ?: output.toString()
            throw ApiException(
                "COMMIT_HOOK",
                "A Git hook refused the commit: ${detail.trim().take(600)}",
                status = 409,
            )
        } catch (error: GitAPIException) {
            throw ApiException("COMMIT_FAILED", "The commit failed: ${error.message?.take(300)}", status = 409)
        }
    }

    /**
     * Where [currentBranch] pushes to, read from `branch.<name>.remote` and `branch.<name>.merge`,
     * falling back to `origin` or else the first configured remote.
     *
     * Returns `null` when HEAD is detached or the repository has no remote at all.
     */
    fun pushTarget(): PushTarget? {
        val branch = currentBranch() ?: return null
        val config = repository.config
        val configuredRemote =
            config.getString(ConfigConstants.CONFIG_BRANCH_SECTION, branch, ConfigConstants.CONFIG_KEY_REMOTE)
        val configuredMerge =
            config.getString(ConfigConstants.CONFIG_BRANCH_SECTION, branch, ConfigConstants.CONFIG_KEY_MERGE)
        val mergedBranch = configuredMerge?.removePrefix("refs/heads/")
        val remote = when {
            // Git records a local upstream as ".".
            configuredRemote != null && configuredRemote != "." -> configuredRemote
            "origin" in config.getSubsections("remote") -> "origin"
            else -> config.getSubsections("remote").firstOrNull() ?: return null
        }
        // True only when both branch.<name>.remote and branch.<name>.merge are set.
        val configuredOnRemote = configuredRemote != null && mergedBranch != null
        return PushTarget(
            remote,
            remoteUrl(remote),
            mergedBranch ?: branch,
            configuredOnRemote,
        )
    }

    /** The value of `remote.<name>.url`. */
    fun remoteUrl(remote: String): String? =
        repository.config.getString(ConfigConstants.CONFIG_REMOTE_SECTION, remote, ConfigConstants.CONFIG_KEY_URL)

    /**
     * How many commits the checked-out branch is ahead of and behind its upstream; (0, 0) when HEAD
     * is detached or nothing can be counted.
     */
    fun aheadBehind(): Pair<Int, Int> {
        val branch = currentBranch() ?: return 0 to 0
        // No upstream or a failure here falls through to the capped count below.
        runCatching { BranchTrackingStatus.of(repository, branch) }.getOrNull()?.let { tracking ->
            return tracking.aheadCount to tracking.behindCount
        }

        // No tracking branch: count the commits of HEAD that no remote-tracking ref has. Capped,
        // because for a branch never published the count covers its whole history.
        return runCatching {
            RevWalk(repository).use { walk ->
                walk.markStart(walk.parseCommit(repository.resolve(Constants.HEAD)))
                // Each remote-tracking tip hides every commit reachable from it. A tip that does
                // not parse as a commit is skipped, and the walk continues.
                repository.refDatabase.getRefsByPrefix(Constants.R_REMOTES)
                    .mapNotNull { it.objectId }
                    .forEach { published ->
                        runCatching { walk.markUninteresting(walk.parseCommit(published)) }
                    }
                // Behind is always 0 on this path, and ahead never exceeds 1000.
                walk.take(1000).size to 0
            }
        }.getOrDefault(0 to 0)
    }

    /**
     * Pushes [currentBranch] to the branch of [pushTarget]. With both [repo] and [token] the push
     * goes to the repository's HTTPS URL with an `x-access-token` credential; otherwise to the
     * configured remote.
     *
     * A non-fast-forward is never forced: the request fails instead.
     *
     * @return the "remote/branch" that now holds HEAD.
     */
    fun push(repo: GitHubRepo?, token: String?): String {
        val branch = currentBranch()
            ?: throw ApiException("PUSH_DETACHED", "HEAD is detached: there is no branch to push.", status = 409)
        val target = pushTarget()
            ?: throw ApiException("PUSH_NO_REMOTE", "This repository has no remote to push to.", status = 409)
        // No leading "+" together with setForce(false) makes a non-fast-forward end in rejection.
        val refSpec = RefSpec("refs/heads/$branch:refs/heads/${target.remoteBranch}")
        // The URL and token route is used only when both are given. With either one missing, the
        // push goes to the named remote.
        val byUrl = repo != null && token != null
        val results = runRemote("push") {
            git.push()
                .setRemote(if (byUrl) repo.httpsUrl else target.remote)
                .setRefSpecs(refSpec)
                .setForce(false)
                .apply { if (byUrl) setCredentialsProvider(credentialsFor(token)) }
                .call()
        }

        val updates = results.flatMap { it.remoteUpdates }
        // Any update other than OK or UP_TO_DATE fails the request, and the first such update
        // decides the message.
        updates.firstOrNull {
            it.status !in setOf(RemoteRefUpdate.Status.OK, RemoteRefUpdate.Status.UP_TO_DATE)
        }?.let { update ->
            throw when (update.status) {
                RemoteRefUpdate.Status.REJECTED_NONFASTFORWARD,
                RemoteRefUpdate.Status.REJECTED_REMOTE_CHANGED -> ApiException(
                    "PUSH_REJECTED",
                    "${target.remote}/${target.remoteBranch} has commits this branch does not. " +
                        "Pull (or rebase) in your terminal, then push again. " +
                        "The app never forces a push.",
                    status = 409,
                )
                else -> ApiException(
                    "PUSH_REFUSED",
                    "The remote refused the push (${update.status}${update.message?.let { ": $it" }.orEmpty()}).",
                    status = 409,
                )
            }
        }

        // A push by URL leaves the remote-tracking ref untouched, so move it to HEAD here.
        val head = repository.resolve(Constants.HEAD)
        // Only a push by URL needs this; a push through a named remote updates the tracking ref
        // itself.
        if (byUrl) {
            val tracking = "${Constants.R_REMOTES}${target.remote}/${target.remoteBranch}"
            repository.updateRef(tracking).apply {
                setNewObjectId(head)
                setRefLogMessage("push", false)
                // The tracking ref is set whatever its old value was. A failure is only logged,
                // because the push itself has already succeeded.
                val result = forceUpdate()
                if (result == RefUpdate.Result.LOCK_FAILURE || result == RefUpdate.Result.IO_FAILURE) {
                    System.err.println("Could not update ${target.remote}/${target.remoteBranch}: $result")
                }
            }
        }

        // Record the upstream when none was set, so a plain `git push` from a terminal goes to the
        // same place.
        if (!target.upstreamSet) {
            // upstreamSet comes from configuredOnRemote in pushTarget, so a half-set upstream is
            // rewritten in full.
            repository.config.run {
                setString(
                    ConfigConstants.CONFIG_BRANCH_SECTION,
                    branch,
                    ConfigConstants.CONFIG_KEY_REMOTE,
                    target.remote,
                )
                setString(
                    ConfigConstants.CONFIG_BRANCH_SECTION,
                    branch,
                    ConfigConstants.CONFIG_KEY_MERGE,
                    "refs/heads/${target.remoteBranch}",
                )
                // Persists both keys to the repository's config file.
                save()
            }
        }
        return "${target.remote}/${target.remoteBranch}"
    }

    /**
     * Fetches pull request [number] and its base branch and lines them up locally: the base branch
     * under "remote/[baseRef]" and the PR head under "remote/pr/[number]".
     *
     * With a [token], fetches from [repo]'s HTTPS URL using it; without one, from the configured
     * remote.
     *
     * @return the base and PR head remote-tracking refs to diff between.
     */
    fun fetchPullRequest(repo: GitHubRepo, token: String?, number: Int, baseRef: String): Pair<String, String> {
        val target = pushTarget()
        // With a detached HEAD or no remote at all, the refs are still named under "origin".
        val remote = target?.remote ?: "origin"
        // The "+" prefixes let the fetch overwrite these local refs even when the update is not a
        // fast-forward.
        val prRef = "refs/remotes/$remote/pr/$number"
        val baseTracking = "refs/remotes/$remote/$baseRef"
        runRemote("fetch") {
            git.fetch()
                .setRemote(if (token != null) repo.httpsUrl else remote)
                .setRefSpecs(
                    RefSpec("+refs/pull/$number/head:$prRef"),
                    RefSpec("+refs/heads/$baseRef:$baseTracking"),
                )
                .apply { if (token != null) setCredentialsProvider(credentialsFor(token)) }
                .call()
        }
        // Returned without the refs/remotes/ prefix.
        return "$remote/$baseRef" to "$remote/pr/$number"
    }

    /**
     * Runs a network operation, turning authentication failures, other transport failures and other
     * Git errors into [ApiException]s with short messages.
     */
    private fun <T> runRemote(operation: String, block: () -> T): T = try {
        block()
    } catch (error: TransportException) {
        val detail = error.message.orEmpty()
        when {
            // The match is case-insensitive on the transport message text.
            detail.lowercase().let { "not authorized" in it || "authentication" in it || "auth" in it } ->
                throw ApiException(
                    "GIT_AUTH",
                    "The remote refused the credentials for the $operation. " +
                        "Sign in to GitHub with an account that can write to this repository " +
                        "(Settings → GitHub), or make sure your SSH key is loaded in ssh-agent.",
                    status = 401,
                )
            else -> throw ApiException("GIT_TRANSPORT", "The $operation failed: ${detail.take(300)}", status = 502)
        }
    } catch (error: GitAPIException) {
        throw ApiException("GIT_FAILED", "The $operation failed: ${error.message?.take(300)}", status = 409)
    }

    /** Authenticates with the token as the password and `x-access-token` as the user name. */
    private fun credentialsFor(token: String): CredentialsProvider =
        UsernamePasswordCredentialsProvider("x-access-token", token)

    /** Maps a status path to a worktree path, or null when it lies outside [pathPrefix]. */
    private fun stripPrefix(path: String): String? = when {
        // An empty prefix means the opened folder is the worktree root, so every path is kept.
        pathPrefix.isEmpty() -> path
        path.startsWith(pathPrefix) -> path.removePrefix(pathPrefix)
        else -> null
    }

    override fun close() = repository.close()

    companion object {
        /**
         * Opens the repository that contains [path], walking up from it until a `.git` is found.
         * Returns null for a plain folder, a missing path, or a bare repository (which has no
         * worktree to review).
         */
        fun open(path: Path): GitRepository? {
            // Real paths on both sides keep relativize consistent when symlinks are involved. A
            // missing path fails here and yields null.
            val realPath = runCatching { path.toRealPath() }.getOrNull() ?: return null
            // readEnvironment lets GIT_DIR and related variables steer the search.
            val builder = FileRepositoryBuilder().readEnvironment().findGitDir(realPath.toFile())
            // Null when no .git is found on the way up.
            builder.gitDir ?: return null
            val repository = runCatching { builder.setMustExist(true).build() }.getOrNull() ?: return null
            if (repository.isBare) {
                // Closed here because the caller never receives this repository.
                repository.close()
                return null
            }
            val root = repository.workTree.toPath().toRealPath()
            // For example, root /w opened at /w/src/app gives "src/app/", and opening the root
            // itself gives "". The segments are joined with "/" whatever the platform separator,
            // to match the paths Git reports.
            val prefix = root.relativize(realPath).joinToString("/").let { if (it.isEmpty()) "" else "$it/" }
            return GitRepository(repository, prefix)
        }
    }
}
