/*
 * Pushes a set of files as one commit onto a branch kept for each pull request, working through
 * GitHubClient. pushEvidence checks every path, fetches the pull request, reads the branch head,
 * then creates blobs, a tree, a commit and finally the branch ref, in that order. It returns
 * Pushed with a link per file. An ApiException at any step becomes Refused, naming the step that
 * was running. status only forwards to the client.
 */
package com.altatix.codereview.github

import app.review.ApiException

class EvidenceBranch(private val github: GitHubClient) {
    class FileEntry(val path: String, val content: ByteArray)

    /**
     * links maps each file's own path, without dir, to a web URL pinned to the new commit.
     */
    data class Pushed(val branch: String, val commit: String, val links: Map<String, String>) : Result
    /**
     * step is the label the step variable held when the ApiException was caught.
     */
    data class Refused(val step: String, val reason: String) : Result
    sealed interface Result

    companion object BranchNames {
        /**
         * For example, PR 42 gives "wtfcode-evidence/pr-42", so every push for one pull request
         * lands on the same branch.
         */
        fun branchName(prNumber: Int): String = "wtfcode-evidence/pr-$prNumber"
    }

    fun status(repo: GitHubRepo): GitHubClient.StatusAbility = github.canPushEvidence(repo)

    fun pushEvidence(
        repo: GitHubRepo,
        prNumber: Int,
        dir: String,
        files: List<FileEntry>
    ): Result {
        // Every path must be relative, with no empty or ".." segments.
        (files.map { it.path } + dir).forEach { path ->
            require(
                path.isNotBlank() &&
                    !path.startsWith("/") &&
                    path.split('/').all { it != ".." && it.isNotEmpty() }
            ) {
                "$path is not a plain path."
            }
        }
        val branch = BranchNames.branchName(prNumber)

        // step is reassigned before each API call, so the catch can report where the push stopped.
        var step = "find the pull request"
        return try {
            github.getPull(repo, prNumber)

            step = "read the branch"
            val head = github.findBranchSha(repo, branch)
            // baseTree is null when the branch does not exist yet; otherwise it is the tree of the
            // branch head, handed to createTree as its base.
            val baseTree = head?.let { github.getTreeSha(repo, it) }

            val blobs =
                files.map { f ->
                    step = "blob ${f.path}"
                    // step is set inside the loop so a failed blob names its file; for example,
                    // dir "ev" and path "a.png" gives "ev/a.png".
                    dir + "/" + f.path to github.createBlob(repo, f.content)
                }
            step = "tree"
            val tree = github.createTree(repo, baseTree, blobs)

            step = "commit"
            // The default separator is ", ", giving "Review evidence for #7: a.png, b.txt".
            val names = files.joinToString { it.path }
            val commit =
                github.createCommit(
                    repo,
                    "Review evidence for #$prNumber: $names",
                    tree,
                    listOfNotNull(head)
                )

            step = "branch"
            // An existing branch is moved, with head as the commit's parent; a new one is created.
            github.updateRef(repo, branch, commit, exists = head != null)

            // A duplicate path keeps only the last entry; the URL uses the commit SHA, so it still
            // shows this content after later pushes.
            val links =
                files.associate { f ->
                    f.path to "https://${repo.host}/${repo.slug}/blob/$commit/$dir/${f.path}"
                }

            Pushed(branch, commit, links)
        } catch (e: ApiException) {
            Refused(step, e.message)
        }
    }
}
