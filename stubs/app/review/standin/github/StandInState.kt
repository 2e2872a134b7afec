// Stands in for GitHub itself (github.com and its API): the users and their tokens, repositories
// with their git objects and refs, pull requests, reviews, commit statuses and device sign-ins,
// kept in memory and seeded from a JSON file.
package app.review.standin.github

import java.io.File
import java.security.SecureRandom
import java.time.Instant
import org.eclipse.jgit.diff.DiffFormatter
import org.eclipse.jgit.internal.storage.dfs.DfsRepositoryDescription
import org.eclipse.jgit.internal.storage.dfs.InMemoryRepository
import org.eclipse.jgit.lib.ObjectId
import org.eclipse.jgit.lib.Repository
import org.eclipse.jgit.revwalk.RevWalk
import org.eclipse.jgit.revwalk.filter.RevFilter
import org.eclipse.jgit.storage.file.FileRepositoryBuilder
import org.eclipse.jgit.util.io.DisabledOutputStream

/**
 * The seed file: who exists, which repositories and pull requests there are.
 *
 * A repository's `git` names a local git repository (bare or not) that holds its branches and
 * objects; without one the repository's git data lives in memory. Pull request heads and bases are
 * read from the branches named `head` and `base` while the pull is open, else from `headSha` and
 * `baseSha`.
 */
data class Seed(
    val users: List<SeedUser> = emptyList(),
    /** OAuth app client ids that may start a device sign-in; empty accepts any. */
    val clients: List<String> = emptyList(),
    val device: SeedDevice = SeedDevice(),
    val repositories: List<SeedRepository> = emptyList(),
    val pulls: List<SeedPull> = emptyList(),
    val reviews: List<SeedReview> = emptyList(),
)

/** A user; [scopes] null stands for a token that names no scopes (fine-grained or app tokens). */
data class SeedUser(
    val login: String,
    val token: String? = null,
    val scopes: List<String>? = listOf("repo"),
    val type: String = "User",
)

data class SeedDevice(val interval: Long = 5, val expiresIn: Long = 900)

/** [permissions] maps a login to `admin`, `write` or `read`; the owner is always admin. */
data class SeedRepository(
    val owner: String,
    val name: String,
    val visibility: String = "private",
    val git: String? = null,
    val permissions: Map<String, String> = emptyMap(),
)

data class SeedPull(
    val repository: String,
    val number: Int,
    val title: String,
    val user: String,
    val head: String,
    val base: String = "main",
    val body: String = "",
    /** open, closed or merged. */
    val state: String = "open",
    val draft: Boolean = false,
    val headSha: String? = null,
    val baseSha: String? = null,
    val createdAt: String? = null,
    val updatedAt: String? = null,
    val mergedAt: String? = null,
    val closedAt: String? = null,
    val labels: List<SeedLabel> = emptyList(),
    val requestedReviewers: List<String> = emptyList(),
    val additions: Int? = null,
    val deletions: Int? = null,
    val milestone: String? = null,
    val closes: List<SeedIssue> = emptyList(),
    val mergeCommit: String? = null,
)

data class SeedLabel(val name: String, val color: String = "ededed")

data class SeedIssue(val number: Int, val title: String = "")

data class SeedReview(
    val repository: String,
    val number: Int,
    val user: String,
    /** APPROVED, CHANGES_REQUESTED, COMMENTED or DISMISSED. */
    val state: String,
    val submittedAt: String? = null,
    val body: String = "",
)

class StandInToken(val value: String, val login: String, val scopes: List<String>?)

class StandInRepo(
    val owner: String,
    val name: String,
    val isPrivate: Boolean,
    val git: Repository,
    private val permissions: Map<String, String>,
) {
    val slug: String get() = "$owner/$name"
    val pulls = sortedMapOf<Int, StandInPull>()
    val statuses = mutableListOf<StandInStatus>()

    /** admin, write, read, or null for no access. */
    fun permission(login: String): String? = when {
        login.equals(owner, ignoreCase = true) -> "admin"
        // Collaborator logins are matched exactly here, while the owner check above and GitHub
        // itself ignore case.
        permissions[login] != null -> permissions[login]
        !isPrivate -> "read"
        else -> null
    }

    fun canPush(login: String): Boolean = permission(login) in setOf("admin", "maintain", "write")
}

class StandInPull(
    val number: Int,
    var title: String,
    var body: String,
    /** open, closed or merged. */
    var state: String,
    var draft: Boolean,
    val user: String,
    val headRef: String,
    val baseRef: String,
    var headSha: String?,
    var baseSha: String?,
    val createdAt: Instant,
    var updatedAt: Instant,
    var mergedAt: Instant?,
    var closedAt: Instant?,
    val labels: List<SeedLabel>,
    val requestedReviewers: MutableList<String>,
    val additions: Int?,
    val deletions: Int?,
    val milestone: String?,
    val closes: List<SeedIssue>,
    val mergeCommit: String?,
) {
    val reviews = mutableListOf<StandInReview>()
}

class StandInReview(
    val id: Long,
    val user: String,
    val state: String,
    val body: String,
    val commitId: String?,
    val submittedAt: Instant,
    val comments: List<Map<String, Any?>>,
)

class StandInStatus(
    val id: Long,
    val sha: String,
    val state: String,
    val context: String,
    val description: String?,
    val targetUrl: String?,
    val creator: String,
    val createdAt: Instant,
)

class DeviceCode(
    val deviceCode: String,
    val userCode: String,
    val scopes: List<String>,
    val expiresAt: Instant,
    var interval: Long,
    var lastPoll: Instant? = null,
    var approvedBy: String? = null,
    var denied: Boolean = false,
    var used: Boolean = false,
)

/** Everything the stand-in knows; callers hold its monitor while they read or change it. */
class StandInState(seed: Seed) {
    /** The server's own address, `http://127.0.0.1:<port>`; web links point there too. */
    @Volatile
    var address: String = ""
    val users: Map<String, SeedUser> = seed.users.associateBy { it.login }
    val tokens = HashMap<String, StandInToken>()
    val clients: List<String> = seed.clients
    val device: SeedDevice = seed.device
    val repos = LinkedHashMap<String, StandInRepo>()
    val deviceCodes = LinkedHashMap<String, DeviceCode>()
    private var nextId = 1000L
    private val random = SecureRandom()

    init {
        for (user in seed.users) {
            user.token?.let { tokens[it] = StandInToken(it, user.login, user.scopes) }
        }
        for (r in seed.repositories) {
            // Any visibility other than public, internal included, makes the repository private
            // here, so only the owner and listed collaborators see it; on GitHub an internal
            // repository is also visible to its enterprise's members.
            repos[("${r.owner}/${r.name}").lowercase()] = StandInRepo(r.owner, r.name, r.visibility != "public", openGit(r), r.permissions)
        }
        val now = Instant.now()
        for (p in seed.pulls) {
            val repo = repos[p.repository.lowercase()] ?: error("Pull #${p.number} names unknown repository ${p.repository}")
            val created = p.createdAt?.let(Instant::parse) ?: now
            val pull = StandInPull(
                number = p.number,
                title = p.title,
                body = p.body,
                state = p.state,
                draft = p.draft,
                user = p.user,
                headRef = p.head,
                baseRef = p.base,
                headSha = p.headSha,
                baseSha = p.baseSha,
                createdAt = created,
                updatedAt = p.updatedAt?.let(Instant::parse) ?: created,
                mergedAt = p.mergedAt?.let(Instant::parse),
                closedAt = p.closedAt?.let(Instant::parse) ?: p.mergedAt?.let(Instant::parse),
                labels = p.labels,
                requestedReviewers = p.requestedReviewers.toMutableList(),
                additions = p.additions,
                deletions = p.deletions,
                milestone = p.milestone,
                closes = p.closes,
                mergeCommit = p.mergeCommit,
            )
            repo.pulls[p.number] = pull
            headOf(repo, pull)
        }
        for (r in seed.reviews) {
            val pull = repos[r.repository.lowercase()]?.pulls?.get(r.number) ?: error("Review names unknown pull ${r.repository}#${r.number}")
            pull.reviews += StandInReview(newId(), r.user, r.state, r.body, null, r.submittedAt?.let(Instant::parse) ?: now, emptyList())
        }
    }

    fun newId(): Long = ++nextId

    fun randomHex(bytes: Int): String = ByteArray(bytes).also(random::nextBytes).joinToString("") { "%02x".format(it) }

    fun repo(owner: String, name: String): StandInRepo? = repos["$owner/$name".lowercase()]

    fun userType(login: String): String = users[login]?.type ?: "User"

    /** Issues a token for [login], as a finished device sign-in does. */
    fun issueToken(login: String, scopes: List<String>): StandInToken {
        val token = StandInToken("gho_" + randomHex(18), login, scopes)
        tokens[token.value] = token
        return token
    }

    /** Approves (or with [deny], declines) the device sign-in with [userCode] as [login]. */
    fun answerDevice(userCode: String, login: String, deny: Boolean = false): Boolean {
        val code = deviceCodes.values.firstOrNull { it.userCode.equals(userCode.trim(), ignoreCase = true) } ?: return false
        if (!deny && login !in users) return false
        if (deny) code.denied = true else code.approvedBy = login
        return true
    }

    // --- git ------------------------------------------------------------------------------

    fun branchSha(repo: StandInRepo, branch: String): String? =
        repo.git.exactRef("refs/heads/$branch")?.objectId?.name

    fun hasObject(repo: StandInRepo, sha: String): Boolean =
        runCatching { repo.git.objectDatabase.has(ObjectId.fromString(sha)) }.getOrDefault(false)

    /**
     * The pull's head as GitHub shows it now: the head branch's tip while the pull is open, else
     * the head it last had. A new head is published as `refs/pull/N/head`.
     */
    fun headOf(repo: StandInRepo, pull: StandInPull): String {
        val tip = if (pull.state == "open") branchSha(repo, pull.headRef) else null
        val head = tip ?: pull.headSha ?: ""
        // The pull's updatedAt moves only when this runs after a push, and takes the time of that
        // read rather than the time of the push, which GitHub records.
        if (head.isNotEmpty() && head != pull.headSha) {
            // A push to the head branch updates the pull; the first head read from the seed does not.
            if (pull.headSha != null) pull.updatedAt = maxOf(pull.updatedAt, Instant.now())
            pull.headSha = head
        }
        if (head.isNotEmpty() && hasObject(repo, head)) {
            // Only the head ref is written; GitHub also keeps refs/pull/N/merge for a mergeable
            // pull.
            val ref = "refs/pull/${pull.number}/head"
            if (repo.git.exactRef(ref)?.objectId?.name != head) {
                repo.git.updateRef(ref).apply { setNewObjectId(ObjectId.fromString(head)); setForceUpdate(true) }.forceUpdate()
            }
        }
        return head
    }

    /** The base branch's tip while the pull is open, else the base it was opened on. */
    fun baseOf(repo: StandInRepo, pull: StandInPull): String {
        val tip = if (pull.state == "open") branchSha(repo, pull.baseRef) else null
        if (tip != null) pull.baseSha = tip
        return pull.baseSha ?: ""
    }

    /** Lines added and removed between the merge base and the head, from the seed when it gives them. */
    fun linesOf(repo: StandInRepo, pull: StandInPull): Pair<Int, Int> {
        if (pull.additions != null || pull.deletions != null) return (pull.additions ?: 0) to (pull.deletions ?: 0)
        return runCatching {
            var added = 0
            var removed = 0
            diff(repo, pull) { formatter, entries ->
                for (entry in entries) {
                    for (edit in formatter.toFileHeader(entry).toEditList()) {
                        added += edit.lengthB
                        removed += edit.lengthA
                    }
                }
            }
            added to removed
        }.getOrDefault(0 to 0)
    }

    /** The paths the pull changes, or null when its commits are not here to compare. */
    fun changedPaths(repo: StandInRepo, pull: StandInPull): Set<String>? = runCatching {
        val paths = HashSet<String>()
        // For an added or deleted file the missing side is JGit's /dev/null, which then sits in
        // the set too; GitHub's list of changed files has no such entry.
        diff(repo, pull) { _, entries -> entries.forEach { paths += it.newPath; paths += it.oldPath } }
        paths
    }.getOrNull()

    private fun diff(
        repo: StandInRepo,
        pull: StandInPull,
        use: (DiffFormatter, List<org.eclipse.jgit.diff.DiffEntry>) -> Unit,
    ) {
        val head = ObjectId.fromString(headOf(repo, pull))
        val base = ObjectId.fromString(baseOf(repo, pull))
        RevWalk(repo.git).use { walk ->
            walk.revFilter = RevFilter.MERGE_BASE
            walk.markStart(walk.parseCommit(head))
            walk.markStart(walk.parseCommit(base))
            val mergeBase = walk.next() ?: error("no merge base")
            walk.reset()
            walk.revFilter = RevFilter.ALL
            val from = walk.parseCommit(mergeBase).tree
            val to = walk.parseCommit(head).tree
            DiffFormatter(DisabledOutputStream.INSTANCE).use { formatter ->
                formatter.setRepository(repo.git)
                use(formatter, formatter.scan(from, to))
            }
        }
    }

    private fun openGit(r: SeedRepository): Repository {
        val path = r.git ?: return InMemoryRepository(DfsRepositoryDescription("${r.owner}/${r.name}"))
        val dir = File(path)
        val gitDir = if (File(dir, ".git").isDirectory) File(dir, ".git") else dir
        return FileRepositoryBuilder().setGitDir(gitDir).setMustExist(true).build()
    }
}
