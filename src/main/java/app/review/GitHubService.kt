package app.review

import com.altatix.cache.MemoryPolicy
import com.altatix.cache.RevalidatingCache
import com.altatix.client.request.CreatePullRequestRequest
import com.altatix.client.request.PostReviewRequest
import com.altatix.client.response.GitHubLoginResponse
import com.altatix.client.response.GitHubStatusResponse
import com.altatix.client.response.PullRequestLabelResponse
import com.altatix.client.response.PullRequestResponse
import com.altatix.client.response.github.GitHubWeekResponse
import com.altatix.codereview.draft.Publication
import com.altatix.codereview.github.EvidenceBranch
import com.altatix.codereview.github.GitHubClient
import com.altatix.codereview.github.GitHubRepo
import com.altatix.codereview.github.GitHubSignIn
import com.altatix.codereview.github.GitHubTokens
import com.altatix.codereview.github.PullDescription
import com.altatix.codereview.github.PullHeadMoved
import com.altatix.codereview.github.PullListKey
import com.altatix.codereview.github.PullRequestQuery
import com.altatix.codereview.github.StatusSet
import com.altatix.codereview.github.week.GitHubWeek
import com.altatix.codereview.github.week.HistoryKey
import com.altatix.codereview.github.week.RepositoryHistory
import com.altatix.codereview.store.DraftComment
import com.altatix.git.history.GitHistoryCache
import com.altatix.git.scope.GitScope
import java.nio.file.Path
import java.time.Clock
import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.withContext
import org.eclipse.jgit.storage.file.FileRepositoryBuilder

/**
 * Everything the UI asks of GitHub, for the repositories bound in the open folder.
 *
 * Failures throw [ApiException], the envelope the UI reads.
 */
class GitHubService(
    private val workspace: Workspace,
    /** Where sign-in tokens are kept. */
    private val tokens: GitHubTokens,
    /** Opens a repository at a folder. */
    private val gitOpener: GitOpener,
    private val apiBaseResolver: ((GitHubRepo) -> String)? = null,
    internal val deviceLogin: GitHubDeviceLogin =
        GitHubDeviceLogin(tokens, GitHubDeviceLogin.clientId()),
    nanoSource: (() -> Long)? = null,
    private val clock: Clock = Clock.systemDefaultZone(),
    private val scopeFinder: GitScopeFinder = GitScopeFinder(),
    private val gitInfoSource: DiagramLoader =
        DiagramLoader(gitOpener, { workspace.path() }, { workspace.fetchFiles() }, scopeFinder = scopeFinder),
    historyCacheProvider: () -> GitHistoryCache? = { null },
) : ReviewClient2, ReviewPublisher {

    /** The pull lists, cached and revalidated by GitHub. Registered under `github-pull-lists`. */
    val pullListCache = RevalidatingCache<PullListKey, List<GitHubClient.Pull>>(
        CoroutineScope(SupervisorJob() + Dispatchers.IO),
        cachePolicy,
        nanoSource,
    )

    /** The week's pull histories, per repository. Registered under `github-weeks`. */
    val weekCache = HistoryCache(
        CoroutineScope(SupervisorJob() + Dispatchers.IO),
        nanoSource,
        clock,
    )

    // --- Login --------------------------------------------------------------

    /** The login behind a host's token, looked up once per token. */
    internal val loginCache = ConcurrentHashMap<String, String>()

    /** Remembers the heads of listed pull requests, so a moved head can be reported and resolved. */
    private val headMovedTracker = PullHeadTracker()
    /** Repository slug → reason, for where GitHub has refused a commit status to this sign-in. */
    private val refusals = ConcurrentHashMap<String, String>()
    /** The local git history of each bound folder, read for the week view. */
    private val localHistories = HistorySyncManager(gitOpener, historyCacheProvider)
    /** Set by [invalidate]; the next week read then refreshes. */
    private val dirty = AtomicBoolean()
    /** Bumped by [invalidate], so [tickStream] fires. */
    private val changeCounter = MutableStateFlow(0L)

    /** Registers the caches, and persists the week histories when a store is given. */
    fun registerCaches(registry: CacheRegistry, store: CacheConfig?) {
        registry.register("github-pull-lists", pullListCache)
        store?.openDirectory("github-histories", 2, HistoryCache.diskPolicy)?.let { weekCache.setDiskStore(CacheHandle(it)) }
        weekCache.registerWith(registry, "github-weeks")
    }

    internal fun currentBinding(): RepoBinding? {
        val folder = workspace.path() ?: return null
        return bindingAt(folder)
    }

    /** The bound remote of the repository rooted at [folder], or null when it is
     *  not a git repository or has no GitHub remote. */
    private fun bindingAt(folder: Path): RepoBinding? {
        GitRepository.open(folder)?.use { git ->
            val remoteName = git.pushTarget()?.remote ?: "origin"
            // Returning from inside use still closes the repository.
            val repo = GitHubRepo.parse(git.remoteUrl(remoteName)) ?: return null
            return RepoBinding(repo, remoteName, tokens.findToken(repo.host))
        }
        return null
    }

    private fun requireBinding(): RepoBinding = currentBinding()
        ?: throw ApiException(
            "GITHUB_NO_REPOSITORY",
            "The open folder has no GitHub remote.",
        )

    /**
     * The open folder's scope, binding each part to its own repository. Parts
     * without a GitHub remote drop out; several parts on one repo collapse to
     * one, the first in scope order. Empty when no folder is open or it has no
     * git scope.
     */
    private fun listRepoFolders(): List<FolderBinding> {
        val root = workspace.path() ?: return emptyList()
        val scope = scopeFinder.find(root) ?: return emptyList()
        return scope.parts.mapNotNull { part -> bindingAt(part.folder)?.let { FolderBinding(part, it) } }
            .distinctBy { it.binding.repo.slug }
    }

    /**
     * The part bound to the session's repository: the part matching [folder]
     * when given, the first bound part when not. Throws when no part matches.
     */
    private fun findFolder(folder: String?): FolderBinding {
        val parts = listRepoFolders()
        val match = if (folder != null) parts.firstOrNull { it.part.dir == folder } else parts.firstOrNull()
        return match ?: throw ApiException(
            "GITHUB_NO_REPOSITORY",
            when {
                folder == null -> "The open folder has no GitHub remote."
                folder.isEmpty() -> "No GitHub repository at this folder."
                else -> "No GitHub repository at $folder."
            },
        )
    }

    /** The API base of [repo] under the resolver, falling back to the repo's own. */
    private fun apiBaseFor(repo: GitHubRepo): String =
        apiBaseResolver?.invoke(repo) ?: repo.apiBase

    /** A GitHub client for [binding]'s repository, throwing when it has no token. */
    private fun clientFor(binding: RepoBinding): GitHubClient {
        // The 401 tells the UI this is a sign-in problem, not a missing repository.
        val token = binding.token
            ?: throw ApiException(
                "GITHUB_NOT_CONNECTED",
                "Sign in to GitHub first (Settings → GitHub).",
                401,
            )
        return GitHubClient(
            apiBase = apiBaseFor(binding.repo),
            token = token.value,
            signIn = GitHubSignIn.fromToken(token, binding.repo.host, deviceLogin.clientId),
        )
    }

    // --- Status ---------------------------------------------------------

    override suspend fun fetchStatus(): GitHubStatusResponse = runInterruptible(Dispatchers.IO) {
        val root = workspace.path()
        // The repository in question is the first scope part with a GitHub remote;
        // else the open folder itself.
        val boundFolder = root?.let { r ->
            scopeFinder.find(r)?.parts?.firstOrNull { bindingAt(it.folder) != null }?.folder
        }
        val repoRoot = boundFolder ?: root
        val located = repoRoot?.let { r ->
            GitRepository.open(r)?.use { git ->
                val remoteName = git.pushTarget()?.remote ?: "origin"
                remoteName to git.remoteUrl(remoteName)
            }
        }
        val repo = GitHubRepo.parse(located?.second)
        // With no GitHub remote, the saved host is used, then github.com.
        val host = repo?.host ?: tokens.savedHost() ?: "github.com"
        // The first failing check wins, so only the earliest problem is reported.
        val message = when {
            root == null -> "No folder is open."
            located == null -> "The open folder is not in a Git repository."
            located.second == null -> "The open folder's repository has no remote."
            repo == null -> "The remote ${located.first} is not on GitHub."
            else -> null
        }

        val base = GitHubStatusResponse(
            bound = false,
            appConfigured = deviceLogin.appConfigured(),
            host = host,
            repository = repo?.slug,
            remote = located?.first,
            message = message,
        )
        val token = tokens.findToken(host)
            ?: return@runInterruptible base.copy(message = "Not signed in to GitHub.")
        try {
            // The key pairs the token's hash with the host, so a new token or another host asks
            // GitHub again; the raw token is not kept as a key.
            val key = "${token.value.hashCode()}$host"
            val login = loginCache.getOrPut(key) {
                // With no GitHub remote, a repo with blank owner and name on the host stands in
                // only to get that host's API base.
                GitHubClient(apiBaseResolver?.invoke(repo ?: GitHubRepo(host, "", "")) ?: GitHubRepo(host, "", "").apiBase, token.value).fetchLogin()
            }
            // Signed in counts as connected even when the folder has no GitHub remote; bound needs
            // that remote.
            base.copy(bound = repo != null, connected = true, login = login, source = token.source, saved = token.saved)
        } catch (e: ApiException) {
            // getOrPut stores nothing when the lookup throws, so a failed login is asked for again
            // on the next status call.
            base.copy(source = token.source, saved = token.saved, message = e.message)
        }
    }

    override suspend fun loginWithToken(token: String): GitHubLoginResponse = withContext(Dispatchers.IO) {
        deviceLogin.signInWithToken(token)
    }

    override suspend fun refreshLogin(): GitHubLoginResponse =
        runInterruptible(Dispatchers.IO) { deviceLogin.snapshot() }

    override fun loginEvents(): Flow<GitHubLoginResponse> = deviceLogin.events()

    override suspend fun login(host: String?): GitHubLoginResponse = coroutineScope { HostLogin(host, this@GitHubService).login(this) }

    // combine waits for a first value from each flow, then emits whenever any of them changes.
    override fun tickStream(): Flow<Long> = combine(
        weekCache.versionFlow, localHistories.versionFlow, changeCounter,
    ) { a, b, c -> a + b + c }

    /** Marks the caches stale: the next week read refreshes, and [tickStream] fires. */
    override fun invalidate() {
        dirty.set(true)
        changeCounter.update { it + 1 }
    }

    override suspend fun currentLogin(): GitHubLoginResponse = withContext(Dispatchers.IO) {
        deviceLogin.cancel()
    }

    /** Signs out: forgets the stored sign-in and every cache built on it, then reports the status. */
    override suspend fun currentStatus(): GitHubStatusResponse = withContext(Dispatchers.IO) {
        deviceLogin.cancel()
        tokens.clear()
        loginCache.clear()
        pullListCache.clear()
        weekCache.clear()
        refusals.clear()
        // The caches are cleared first, so status looks the login up afresh.
        fetchStatus()
    }

    // --- Pull requests --------------------------------------------------

    override suspend fun listPullRequests(query: PullRequestQuery, refresh: Boolean): List<PullRequestResponse> =
        withContext(Dispatchers.IO) {
            val folders = listRepoFolders()
            if (folders.isEmpty()) {
                throw ApiException(
                    "GITHUB_NO_REPOSITORY",
                    "The open folder has no GitHub remote.",
                )
            }
            // Each bound repository's pulls, merged; a single repository keeps GitHub's order.
            val pulls = folders.flatMap { folder ->
                val c = clientFor(folder.binding)
                // clientFor above has already thrown for a folder with no token, so the !! here
                // holds. The token is part of the key, so another sign-in never reads these cached
                // pulls.
                val key = PullListKey.create(
                    apiBaseFor(folder.binding.repo), folder.binding.repo.slug, folder.binding.token!!.value, query,
                )
                val repoPulls = pullListCache.get(key, refresh, PullListFetch(c, folder.binding, query)::fetchPulls)
                // Remember each listed pull's head.
                repoPulls.forEach { headMovedTracker.recordHead(folder.binding.repo.slug, it.number, it.headRef, it.headSha, ) }
                // Open each folder's own clone: a branch is known only in its own repository.
                val g = GitRepository.open(folder.part.folder)!!
                g.use {
                    // The clone stays open until every pull of this folder has been built.
                    repoPulls.map { p -> buildPullResponse(p, g, folder.binding.remoteName, folder) }
                }
            }
            // sortPulls keeps the order for sorts other than created and updated, so merged lists
            // then stay grouped in scope order.
            if (folders.size < 2) pulls else sortPulls(pulls, query)
        }

    /** Sorts merged pulls by the query's date key; any other sort keeps the order. */
    private fun sortPulls(list: List<PullRequestResponse>, query: PullRequestQuery): List<PullRequestResponse> {
        val sortKey: (PullRequestResponse) -> String = when (query.sort) {
            "created" -> { p -> p.createdAt ?: "" }
            "updated" -> { p -> p.updatedAt ?: "" }
            else -> return list
        }
        // A missing date sorts as an empty string: first when ascending, last when descending.
        return if (query.direction == "asc") list.sortedWith(compareBy(sortKey))
        else list.sortedWith(compareByDescending(sortKey))
    }

    // --- Time -----------------------------------------------------------

    override suspend fun week(date: LocalDate?, days: Int, refresh: Boolean, folder: String?): GitHubWeekResponse =
        withContext(Dispatchers.IO) {
            val now = clock.instant()
            val zone = clock.zone
            val today = GitHubWeek.localDateIn(now, zone)
            val end = date ?: today
            if (days !in 1..92) {
                throw ApiException("GITHUB_WEEK", "A range is 1 to 92 days.")
            }
            // With today as day T, the range may end anywhere from T minus 366 days up to T.
            if (end > today || end < today.minusDays(366)) {
                throw ApiException("GITHUB_WEEK", "A range ends today or up to a year before it.")
            }
            // A named folder reads that part; no folder reads every part bound to a GitHub remote.
            val folders = folder?.let { listOf(findFolder(it)) } ?: run {
                val found = listRepoFolders()
                if (found.isEmpty()) {
                    throw ApiException(
                        "GITHUB_NO_REPOSITORY",
                        "The open folder has no GitHub remote.",
                    )
                }
                found
            }
            // A refresh is forced when asked for, or once after [invalidate].
            val forceFresh = refresh || dirty.getAndSet(false)
            // Because || short-circuits, a requested refresh never reads or clears the invalidate
            // flag, so a pending invalidate still forces the next plain read to refresh as well.
            val start = GitHubWeek.weekStart(today, 7, zone).toInstant()
            val historyEnd = GitHubWeek.weekStartInstant(end, days, zone)
            // The loads run in parallel in this scope; awaitAll fails as soon as one fails, and
            // the other loads are cancelled with it.
            val fetched = folders.map { f -> async { loadHistory(f, start, historyEnd, forceFresh) } }.awaitAll()
            // Keys carry the repository slug, so a sha merged in one repository never marks a pull
            // of another as merged.
            val mergedShas = fetched.flatMapTo(HashSet()) { it.second }
            val repository = folders.joinToString(", ") { it.binding.repo.slug }
            val history = PullHistoryBuilder.buildPullHistory(fetched.map { it.first })
            GitHubWeek.buildResponse(
                repository, history, end, days, now, zone,
            ) { "${it.repository}@${it.mergeCommit}" in mergedShas }
        }

    /**
     * One repository's pull history over the range, and the `repository@sha`
     * keys of its merge commits present in the local clone.
     */
    internal suspend fun loadHistory(
        folder: FolderBinding,
        start: Instant,
        historyEnd: Instant,
        forceFresh: Boolean,
    ): Pair<RepositoryHistory, Set<String>> {
        val b = folder.binding
        val c = clientFor(b)
        val repository = b.repo.slug
        // As with the pull lists, clientFor has already thrown on a missing token, and the token
        // in the key keeps each sign-in's histories apart.
        val key = HistoryKey.create(apiBaseFor(b.repo), repository, b.token!!.value)
        val history = weekCache.fetchPulls(key, start, historyEnd, forceFresh, PullSearcher.sourceFor(b.repo)) { query ->
            PullSearcher.searchAll(c, query)
        }
        val cachedHistory = localHistories.refresh(folder.part.folder, repository, "https://${b.repo.host}/$repository", historyEnd)
        // Which merge commits this clone has.
        val merged = runInterruptible {
            // With no clone at the folder, no merge commit counts as present.
            GitRepository.open(folder.part.folder)?.use { git ->
                history.pulls.mapNotNull { it.mergeCommit }
                    .filter { sha -> git.commitExists(sha) }
                    .mapTo(HashSet()) { "$repository@$it" }
            } ?: emptySet()
        }
        // With no local history, the records are empty and asOf is null.
        return RepositoryHistory(repository, history, cachedHistory?.records ?: emptyList(), cachedHistory?.asOf,) to merged
    }

    override suspend fun getPullRequest(number: Int, folder: String): PullRequestResponse = withContext(Dispatchers.IO) {
        val f = findFolder(folder)
        val b = f.binding
        val pull = clientFor(b).getPull(b.repo, number)
        // Recording the head here lets resolveAlias and the head-moved events follow this pull
        // too.
        headMovedTracker.recordHead(b.repo.slug, number, pull.headRef, pull.headSha)
        // The fetch runs before the response is built, so the head can count as available once it
        // arrives.
        GitRepository.open(f.part.folder)!!.use { git ->
            git.fetchPullRequest(b.repo, b.token?.value, number, pull.baseRef)
            buildPullResponse(pull, git, b.remoteName, f)
        }
    }

    override fun resolveAlias(repository: String, sha: String): String? =
        headMovedTracker.resolveHead(repository, sha)

    override fun headMovedEvents(): Flow<PullHeadMoved> = headMovedTracker.headMoves

    override suspend fun getStatusAbility(number: Int, folder: String): GitHubClient.StatusAbility =
        withContext(Dispatchers.IO) {
            val f = findFolder(folder)
            val b = f.binding
            // Refusals are only ever added in this class, so once recorded the answer comes from
            // memory until sign-out.
            refusals[b.repo.slug]?.let { return@withContext GitHubClient.StatusAbility(false, it) }
            clientFor(b).canSetCommitStatus(b.repo)
        }

    override suspend fun fetchStatusSet(
        number: Int, state: String, description: String, sha: String, folder: String,
    ): StatusSet = withContext(Dispatchers.IO) {
        val f = findFolder(folder)
        val b = f.binding
        val c = clientFor(b)
        try {
            val head = c.setReviewStatus(b.repo, number, sha, state, description)
            StatusSet(state, description, head)
        } catch (e: ApiException) {
            // Remember the refusal, so the ability check reports it without asking again.
            if (e.code == "GITHUB_FORBIDDEN" || e.code == "GITHUB_NOT_FOUND") {
                refusals[b.repo.slug] =
                    "GitHub refused this sign-in a commit status on ${b.repo.slug}: ${e.message}"
            }
            throw e
        }
    }

    override suspend fun pullDescription(number: Int, folder: String?): PullDescription =
        withContext(Dispatchers.IO) {
            val b = findFolder(folder).binding
            val pull = clientFor(b).getPull(b.repo, number)
            PullDescription(pull.number, pull.title, pull.body)
        }

    override suspend fun createPullRequest(request: CreatePullRequestRequest): PullRequestResponse =
        withContext(Dispatchers.IO) {
            val binding = requireBinding()
            val title = request.title.trim()
            if (title.isBlank()) {
                throw ApiException("PR_TITLE", "A pull request needs a title.")
            }
            // The workspace's clone gives the branch to open the pull request from.
            GitRepository.open(workspace.path()!!)!!.use { git ->
                val target = git.pushTarget()
                    ?: throw ApiException("PUSH_NO_REMOTE", "This repository has no remote.")
                // GitHub cannot open a pull request on a branch it does not have: push first.
                val unpushed = git.aheadBehind().first
                // Only commits ahead of the remote block; being behind does not. One commit reads
                // "1 commit", two read "2 commits".
                if (unpushed > 0) {
                    throw ApiException(
                        "PR_UNPUSHED",
                        "Push the branch first: it has $unpushed commit${if (unpushed == 1) "" else "s"} GitHub does not.",
                        409,
                    )
                }
                val pull = clientFor(binding).createPull(
                    binding.repo, title, request.body, target.remoteBranch, request.base.trim(),
                    request.draft,)
                // The slug is the repository, not the folder: a scope lists pulls across every subrepository.
                pullListCache.invalidateWhere { it.repository == binding.repo.slug }
                // No folder is passed, so the response carries an empty source dir and no
                // repository slug.
                buildPullResponse(pull, git, binding.remoteName)
            }
        }

    override suspend fun publishReview(
        target: ReviewTarget, number: Int, event: String, summary: String,
        comments: List<DraftComment>, files: Map<String, ChangedFile>,
    ): Publication = runInterruptible(Dispatchers.IO) {
        // GitHub places review comments on a commit; uncommitted work has none.
        val headSha = target.review.head.sha
            ?: throw ApiException(
                "POST_WORKTREE",
                "This range ends at uncommitted work, which is not on GitHub. " +
                    "Commit and push it, then review the pushed commit.",
                409,
            )
        val gitOpen = workspace.path()
            ?: throw ApiException("NO_WORKSPACE", "Open a folder first.")
        // The diff's own repository decides the remote, not the open folder's.
        val diffRepo = target.review.repository
        // An empty diff repository means the open folder itself.
        val folder = if (diffRepo.isEmpty()) gitOpen else gitOpen.resolve(diffRepo)
        val binding = bindingAt(folder)
            ?: throw ApiException(
                "GITHUB_NO_REPOSITORY",
                if (diffRepo.isEmpty()) "The open folder has no GitHub remote."
                else "The repository at $diffRepo has no GitHub remote.",
            )
        val client = clientFor(binding)
        // A head that moved since the review was read is refused, so the
        // comments land on the lines GitHub shows.
        val pull = client.getPull(binding.repo, number)
        // The full shas are compared; the message shows only their first 8 characters.
        if (pull.headSha != headSha) {
            throw ApiException(
                "POST_HEAD_MOVED",
                "Pull request #${pull.number}'s head is ${pull.headSha.take(8)}, " +
                    "but this review is of ${headSha.take(8)}. " +
                    "Fetch the pull request and review its head, so the comments " +
                    "land on the lines GitHub shows.",
                409,
            )
        }
        // GitHub diffs against the merge base; a review starting elsewhere is
        // refused. A base missing from this clone is not checked.
        GitRepository.open(folder)?.use { git ->
            if (git.commitExists(pull.baseSha)) {
                val mergeBase = git.mergeBase(pull.baseSha, pull.headSha)
                // A null merge base skips the check. A review with no base sha is refused whenever
                // a merge base is found.
                if (mergeBase != null && mergeBase != target.review.base.sha) {
                    throw ApiException(
                        "POST_BASE_DIFFERS",
                        "Pull request #${pull.number} compares against ${pull.baseRef} (from ${mergeBase.take(8)}), " +
                            "but this review starts at ${target.review.base.sha?.take(8)}. " +
                            "Pick ${pull.baseRef} as the base so the lines match GitHub's diff.",
                        409,
                    )
                }
            }
        }
        // A comment on a file missing from [files], or on lines outside its hunks, goes to the
        // summary instead of inline.
        val (inline, unplaced) = comments.partition { comment ->
            files[comment.file]?.let { file ->
                DiffHunks.covers(file.hunks, comment.side, comment.line, comment.startLine)
            } ?: false
        }
        // Lines GitHub cannot be given move into the summary; the comment that
        // was written is never the thing that gets lost.
        val body = ReviewDraftMapper.buildReviewBody(summary, unplaced,)
        // Only an approval may be posted with no inline comments and a blank body.
        if (inline.isEmpty() && body.isBlank() && event != "APPROVE") {
            throw ApiException(
                "POST_EMPTY",
                "Nothing to post: approve a comment or write the review's summary first.",
            )
        }
        // Any side other than "base" is posted on the RIGHT, the head's side.
        val comments = inline.map { c ->
            GitHubClient.ReviewComment(
                toRepoRelative(c.file, diffRepo),
                c.line,
                if (c.side == "base") "LEFT" else "RIGHT",
                c.startLine,
                c.body,
            )
        }
        // The review is pinned to the head sha just checked, not to whatever the pull's head is
        // when GitHub receives it.
        val id = client.createReview(binding.repo, pull.number, headSha, event, body, comments)
        Publication(id, pull.number, inline.size, unplaced.size)
    }

    /**
     * Pushes evidence [files] under [dir] on the evidence branch of the request's pull request, in
     * the open folder's repository: the sender that [DraftService.setEvidenceProviders] takes.
     */
    suspend fun pushEvidence(
        request: PostReviewRequest, dir: String, files: List<EvidenceBranch.FileEntry>,
    ): EvidenceBranch.Result = runInterruptible(Dispatchers.IO) {
        val binding = requireBinding()
        EvidenceBranch(clientFor(binding)).pushEvidence(binding.repo, request.pullRequest, dir, files)
    }

    /**
     * A path as the GitHub API takes it: relative to the repository root.
     * With no diff repository, the open folder's place inside its repository is prefixed.
     */
    private fun toRepoRelative(path: String, repository: String): String {
        // With repository "lib/" the path "lib/src/A.kt" becomes "src/A.kt"; a path not under the
        // repository is passed through unchanged.
        if (repository.isNotEmpty()) return path.removePrefix(repository.trimEnd('/') + "/")
        val open = workspace.path() ?: return path
        // Any failure to find the git directory leaves the path as given. Both sides are real
        // paths, so symlinks do not break the relativize below.
        val root = runCatching {
            FileRepositoryBuilder().findGitDir(open.toFile()).gitDir?.toPath()?.parent?.toRealPath()
        }.getOrNull() ?: return path
        // With the repository at /w and the open folder /w/app, "src/A.kt" becomes "app/src/A.kt".
        // Joining with "/" gives forward slashes on every platform.
        val relative = root.relativize(open.toRealPath()).joinToString("/")
        return if (relative.isEmpty()) path else "$relative/$path"
    }

    /**
     * A pull as the UI shows it, with what the local clone knows of its head
     * and base.
     */
    private suspend fun buildPullResponse(
        pull: GitHubClient.Pull,
        git: GitRepository,
        remoteName: String,
        folder: FolderBinding? = null,
    ): PullRequestResponse {
        val headAvailable = git.commitExists(pull.headSha)
        val baseRefName = "$remoteName/${pull.baseRef}"
        val sourceDir = folder?.part?.dir ?: ""
        val root = workspace.path()
        // The open folder's refs describe this pull only when it lives in the first part.
        val sameRepo = if (root != null) (scopeFinder.partDirs(root).firstOrNull() ?: "") == sourceDir else true
        val refs = if (headAvailable && sameRepo) gitInfoSource.loadInfo().refs else emptyList()
        // Another part's base is resolved in its own clone.
        val localBase = when {
            !headAvailable -> null
            // With remote "origin" and base "main", this looks for the ref named "origin/main".
            sameRepo -> refs.firstOrNull { it.name == baseRefName }?.sha
            else -> root?.let { r -> gitOpener.openAt(r, sourceDir)?.use { it.resolve(baseRefName)?.sha } }
        }
        // Outside the first part the ref name would be looked up in the open folder's repository,
        // so the sha resolved in the part's own clone is used instead.
        val baseName = if (sameRepo) baseRefName else localBase
        val compareBase = when {
            !headAvailable -> null
            // An open pull compares against the tracking ref's current tip; a closed or merged one
            // prefers the base sha GitHub recorded, and falls back to the tracking ref only when
            // that commit is missing here.
            pull.state == "open" && localBase != null -> baseName
            git.commitExists(pull.baseSha) -> pull.baseSha
            localBase != null -> baseName
            else -> null
        }
        // A local branch at the head wins over a remote ref at it; with neither, or outside the
        // first part where refs is empty, the head is named by its sha.
        val headName = if (headAvailable) {
            refs.firstOrNull { it.kind == "branch" && it.sha == pull.headSha }?.name
                ?: refs.firstOrNull { it.kind == "remote" && it.sha == pull.headSha }?.name
                ?: pull.headSha
        } else {
            null
        }
        return PullRequestResponse(
            pull.number,
            pull.title,
            pull.url,
            pull.state,
            pull.draft,
            pull.author,
            pull.baseRef,
            pull.headRef,
            pull.baseSha,
            pull.headSha,
            headAvailable,
            compareBase,
            headName,
            pull.createdAt,
            pull.updatedAt,
            pull.labels.map { PullRequestLabelResponse(it.name, it.color) },
            pull.requestedReviewers,
            sourceDir,
            folder?.binding?.repo?.slug,
            true,
        )
    }

    // The token is null when no sign-in exists for the repo's host.
    internal class RepoBinding(val repo: GitHubRepo, val remoteName: String, val token: GitHubTokens.Token?)

    /** One part, bound to the repository it reaches. */
    internal class FolderBinding(val part: GitScope.Part, val binding: RepoBinding)

    companion object {
        private val cachePolicy = MemoryPolicy(64L, Duration.ofMinutes(30L))
    }
}
